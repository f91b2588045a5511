/*
 * Shows the details of one fault passed in the fragment arguments and lists the attribute rows the
 * service returns for it. onCreateView fills the header, shows a progress indicator and starts a
 * fault-attribute request at once. The "FAULT_ATTRIBUTE_COMMAND_ID" broadcast then replaces
 * dataList, which FaultAttributeAdapter reads by reference. The receiver is live only between
 * onResume and onPause, and a pause pops the fragment. onDestroy asks SubHome to rebuild the fault
 * ContainerFragment on a tab chosen from the page this fragment was opened from.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class FaultAttribute extends Fragment implements View.OnClickListener {

    private final static String TAG = "FaultAttribute";
    private final ArrayList<FaultDataModel> dataList = new ArrayList<>();
    /**
     * Holds the "page" argument; onDestroy maps it to the tab index to reopen.
     */
    private String attributeFromPage;
    private RecyclerView recyclerView;
    private FaultAttributeAdapter faultAttributeAdapter;

    /**
     * Shared progress indicator from CCDTProgressBar.getInstance(). It is shown when the request
     * starts and hidden by each action the receiver handles.
     */
    private CCDTProgressBar mCCDTProgressBar;

    public FaultAttribute() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fault_attribute, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);

        TextView title = view.findViewById(R.id.faultTitle);
        title.setOnClickListener(this);
        final TextView ecuname = view.findViewById(R.id.ecuname);
        final TextView dtccode = view.findViewById(R.id.dtccode);
        final TextView desc = view.findViewById(R.id.ecudesc);
        ImageButton ib_close = view.findViewById(R.id.ib_close);
        final TextView severity = view.findViewById(R.id.ecuseverity);
        ib_close.setOnClickListener(this);
        ecuname.setOnClickListener(this);
        dtccode.setOnClickListener(this);
        desc.setOnClickListener(this);
        severity.setOnClickListener(this);
        mCCDTProgressBar = CCDTProgressBar.getInstance();

        Bundle bundle = getArguments();
        if (bundle != null) {
            final String eCUName = bundle.getString("ecu");
            final String dtcCode = bundle.getString("dtccode");
            final String description = bundle.getString("description");
            final String mSeverity = bundle.getString("severity");

            ecuname.setText(eCUName);
            desc.setText(description);
            // Both labels get their prefixes from string resources; a missing argument is
            // concatenated as the text null after the prefix.
            severity.setText(getContext().getString(R.string.severityWithColon) + mSeverity);
            dtccode.setText(getContext().getString(R.string.dtcCodeWithColon) + dtcCode);
            attributeFromPage = bundle.getString("page");

            // getInt returns 0 when "sendReqFor" is absent, and that value becomes the count field
            // of the request.
            final int sendRequestFor = bundle.getInt("sendReqFor");
            sendFaultAttributeRequest(sendRequestFor);
        }
        clearFaultList(); //clears any data left from a previous request
        initRecyclerViewToListAttribute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAULT_ATTRIBUTE_COMMAND_ID");
        intentFilter.addAction("ResponseFailure");
        intentFilter.addAction("CAR_STATUS_UI_UPDATE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext())
                .registerReceiver(mFaultsAttributeMessageReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext())
                .unregisterReceiver(mFaultsAttributeMessageReceiver);
        // Leaving the screen pops this fragment, so it never survives a pause. When the close
        // button or Back already pops it, it is being removed and is not popped a second time.
        if (!isRemoving())
        closeFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Maps the originating page to a tab index: "List All" gives 1, "List Reset" gives 2 and
        // any other value gives 0. The index is passed with a new ContainerFragment, the tag
        // "Fault" and the container R.id.centerinside.
        int index = attributeFromPage.equals("List All") ? 1 : attributeFromPage.equals("List Reset") ? 2 : 0;
        ((SubHome) requireActivity()).loadFragmentAfterShare(new ContainerFragment(), "Fault", R.id.centerinside, index);

    }

    private void sendFaultAttributeRequest(int numberOfFaults) {
        // The progress shown here is hidden by updateNewFaultList or by a "ResponseFailure" or
        // "CAR_STATUS_UI_UPDATE" broadcast.
        mCCDTProgressBar.showProgress(getContext());
        // ResponseFor is stored before the service starts so that it is set when the request is
        // sent. The request carries no command names, register values or bytes, only the fault
        // count in numberOfFaults.
        PrefManager.setStringDefaults("ResponseFor", "Fault_Attribute", getContext());
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.FAULT_ATTRIBUTE_COMMAND_ID,
                1,
                PrefManager.getIntDefault("SessionID",getContext()),
                0,
                0,
                numberOfFaults,
                new ArrayList<>(),
                new ArrayList<>(),
                new byte[0],
                "Subscribe",
                "Fault List Attribute Request");

    }

    private void initRecyclerViewToListAttribute() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        faultAttributeAdapter = new FaultAttributeAdapter(dataList, getActivity());
        recyclerView.setAdapter(faultAttributeAdapter);
    }

    private final BroadcastReceiver mFaultsAttributeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Objects.requireNonNull(action);
            switch (action) {
                case "FAULT_ATTRIBUTE_COMMAND_ID":
                    ArrayList<FaultDataModel> faultDataModels = (ArrayList<FaultDataModel>)
                            intent.getSerializableExtra("responseBytes");
                    updateNewFaultList(faultDataModels);
                    break;

                // Both actions fall through to the same handling: they hide the progress and
                // re-enable SubHome scrolling without touching the list.
                case "ResponseFailure":
                    case "CAR_STATUS_UI_UPDATE":
                        mCCDTProgressBar.hideProgress();
                        ((SubHome)requireActivity()).leftScrollEnable();
                        break;
            }
        }
    };

    private void updateNewFaultList(ArrayList<FaultDataModel> faultDataModels) {
        // A null list leaves the current rows as they are, but the progress is still hidden and
        // scrolling re-enabled below.
        if (faultDataModels != null) {
            if (dataList.size() > 0) {
                dataList.clear();
            }
            dataList.addAll(faultDataModels);
            // The adapter is notified only when at least one fault arrived.
            if (dataList.size() > 0) {
                if (faultAttributeAdapter != null) {
                    faultAttributeAdapter.notifyDataSetChanged();
                }
            }

        }
        mCCDTProgressBar.hideProgress();
        ((SubHome)requireActivity()).leftScrollEnable();

    }

    /**
     * Empties the shared list and notifies the adapter if one exists. On a first onCreateView the
     * adapter is created afterwards, so only the clear applies.
     */
    private void clearFaultList() {
        if (dataList.size() > 0) {
            dataList.clear();
        }
        if (faultAttributeAdapter != null) {
            faultAttributeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_close)
            closeFragment();
    }

    /**
     * Pops the top back-stack entry and makes SubHome's clear and reset fault buttons visible
     * again. It is called from the close button and from onPause.
     */
    private void closeFragment() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
        ((SubHome)getActivity()).clearFaultsBtn.setVisibility(View.VISIBLE);
        ((SubHome)getActivity()).resetFaultsBtn.setVisibility(View.VISIBLE);
    }

}
