/*
 * Shows the contents of one fault snapshot, whose number arrives as the "sendReqFor" argument.
 * onCreateView shows a progress indicator, starts a service request for that snapshot, then
 * attaches FaultSnapshotAdapter to dataList. Replies come back as local broadcasts, which onResume
 * registers for and onDestroy unregisters. A "FAULT_SNAPSHOT_COMMAND_ID" reply replaces dataList's
 * contents, which the adapter shares, while failure and car-status broadcasts only end the wait.
 * Closing pops the back-stack entry that added this fragment and makes the host's clear and reset
 * buttons visible again.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.CCDTProgressBar;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.util.ArrayList;
import java.util.Objects;

/** @noinspection ALL*/
public class FaultSnapshot extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private FaultSnapshotAdapter faultSnapshotAdapter;
    private ImageButton closeBtn;
    /**
     * The same object is handed to the adapter, so it is only cleared and refilled, never
     * replaced.
     */
    private ArrayList<FaultDataModel> dataList = new ArrayList<>();
    TextView ecu,dtc,desc,severity,snapTitle;
    LinearLayout panel;
    private CCDTProgressBar mCCDTProgressBar;
    private String page;
    private String title;


    /**
     * A broadcast that has no action throws from requireNonNull before any case is chosen.
     */
    private final BroadcastReceiver mSnapshotAttributeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (Objects.requireNonNull(action)) {
                case "FAULT_SNAPSHOT_COMMAND_ID":
                    // The reply list travels as a Serializable extra under "responseBytes"; the
                    // unchecked cast expects an ArrayList of FaultDataModel.
                    updateNewFaultList((ArrayList<FaultDataModel>) intent.getSerializableExtra("responseBytes"));
                    break;

                case "ResponseFailure":
                case "CAR_STATUS_UI_UPDATE":
                    // Both cases end the wait without touching the list and call leftScrollEnable,
                    // just as a successful reply does.
                    mCCDTProgressBar.hideProgress();
                    ((SubHome)requireActivity()).leftScrollEnable();
                    break;
            }
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fault_snapshot, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        ecu =  view.findViewById(R.id.ecuname);
        dtc =  view.findViewById(R.id.dtccode);
        desc =  view.findViewById(R.id.ecudesc);
        closeBtn = view.findViewById(R.id.ib_close);
        severity =  view.findViewById(R.id.ecuseverity);
        snapTitle = view.findViewById(R.id.snapTitle);
        snapTitle.setOnClickListener(this);
        panel = view.findViewById(R.id.rowPanel);
        closeBtn.setOnClickListener(this);


        mCCDTProgressBar = CCDTProgressBar.getInstance();

        // The snapshot number chosen in FaultPageAdapter, which is the row position plus one;
        // missing arguments throw here.
        int actualPosition = Objects.requireNonNull(getArguments()).getInt("sendReqFor");
        sendSnapShotAttributeRequest(AppConstant.FAULT_SNAPSHOT_COMMAND_ID, "Fault_Snapshot", actualPosition);

        // The title is the snapshotId string, a space, a colon, a space and the number, so for
        // snapshot 3 it ends in " : 3".
        String headToUpdate = CCDTDiagApp.getAppContext().getString(R.string.snapshotId)+ getResources().getString(R.string.character_space)+ getResources().getString(R.string.colon) +  getResources().getString(R.string.character_space)+actualPosition;
        snapTitle.setText(headToUpdate);

        // Clearing before attaching drops rows left in dataList from an earlier view of this same
        // fragment instance.
        clearFaultList();
        initRecyclerViewToListAttribute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAULT_SNAPSHOT_COMMAND_ID");
        intentFilter.addAction("ResponseFailure");
        intentFilter.addAction("CAR_STATUS_UI_UPDATE");
        // Registration happens on each resume and is undone only in onDestroy.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mSnapshotAttributeMessageReceiver, intentFilter);

    }

   /**
    * Pausing pops the back stack and shows the buttons again, so leaving the screen also closes
    * this view. When the close button or Back already pops it, it is being removed and is not
    * popped a second time.
    */
   @Override
   public void onPause() {
       super.onPause();
       if (!isRemoving())
       closeFragment();
   }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // After the receiver is removed, the activity is asked to load a fresh ContainerFragment
        // into the center container.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSnapshotAttributeMessageReceiver);
        ((SubHome)requireActivity()).loadFragmentAfterShare(new ContainerFragment(), "Fault", R.id.centerinside, 3);
    }

    //initialize adapter instance with empty data ( if any)
    private void clearFaultList(){
        if(dataList.size()>0){
            dataList.clear();
        }
        // The adapter is still null the first time, because it is created only afterwards.
        if(faultSnapshotAdapter != null)
        faultSnapshotAdapter.notifyDataSetChanged();
    }

    private void initRecyclerViewToListAttribute(){
        try{
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            faultSnapshotAdapter = new FaultSnapshotAdapter(dataList,title,getActivity());
            recyclerView.setAdapter(faultSnapshotAdapter);
        }
        catch (Exception e){
            // If setup fails, the error is logged and the list is left without an adapter.
            Log.e("CCDT :: ", "ListAllFaultUpdate -->" + e);
        }
    }

    private void sendSnapShotAttributeRequest(int id, String responseFor, int sequences){
        mCCDTProgressBar.showProgress(getContext());
        // Stores "Fault_Snapshot" under "ResponseFor" in preferences before the service starts;
        // the session id is also read from preferences.
        PrefManager.setStringDefaults("ResponseFor",responseFor, getContext());
        int accessMode = 1;


        // sequences carries the snapshot number, and the two lists and the byte array are passed
        // empty.
        CCDTDiagApp.startIntentServiceWithGivenExtras(id,accessMode, PrefManager.getIntDefault("SessionID", getContext()),0,0,sequences,new ArrayList<>(),new ArrayList<>(),new byte[0], "Subscribe", "Fault Snapshot Log Request");
    }

    private void updateNewFaultList(ArrayList<FaultDataModel> responseData) {
        // A null reply leaves the current rows in place, but the progress indicator is still
        // hidden and scrolling re-enabled.
        if(responseData != null) {
            if (dataList.size() > 0) {
                dataList.clear();
            }
            dataList.addAll(responseData);

            if(faultSnapshotAdapter != null)
            faultSnapshotAdapter.notifyDataSetChanged();
        }
        mCCDTProgressBar.hideProgress();
        ((SubHome)requireActivity()).leftScrollEnable();
    }


    @Override
    public void onClick(View view) {
        // Only the close button acts here.
        if(view.getId() == R.id.ib_close){
            closeFragment();
        }
    }

    private void closeFragment(){
        // popBackStack undoes the transaction that added this fragment, including the hide, so the
        // list underneath shows again.
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        if(fm != null){
            fm.popBackStack();
        }
        ((SubHome)requireActivity()).clearFaultsBtn.setVisibility(View.VISIBLE);
        ((SubHome)requireActivity()).resetFaultsBtn.setVisibility(View.VISIBLE);
    }

}
