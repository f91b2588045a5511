/*
 * Lists ECU title and value rows delivered by local broadcast and, on the Car page's EPS screen,
 * offers a button that starts an EPS calibration write. The fragment's dataList is handed by
 * reference to EcuPageAdapter, so each "ECU" broadcast replaces that list's contents in place and
 * then notifies the adapter. The receiver is registered in onResume and removed in onPause, so
 * results arrive only while the fragment is resumed. The write button first sends an unsubscribe
 * request and shows a confirmation dialog: Yes sends a two-command write through
 * createWriteRequest, and No sends a subscribe request for "EPS" again.
 */
package com.cc.ccdtdiagapp.ui.ecu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Objects;

public class EcuFragment extends Fragment {

    private final ArrayList<EcuDataModel> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    private EcuPageAdapter ecuPageAdapter;
    private View view;
    private String page;
    private FloatingActionButton fabEPSWrite;

    public EcuFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ecu, container, false);
        recyclerView = view.findViewById(R.id.ecuRecycler);
        fabEPSWrite = view.findViewById(R.id.fab_eps_write);
        Bundle bundle = getArguments();
        // Without arguments neither visibility branch runs, so the write button keeps whatever
        // visibility the layout gives it.
        if (bundle !=null){
            page = bundle.getString("pageName");
            // A null pageName throws from equalsIgnoreCase, and a null title throws when page is
            // "Car"; the catch then hides the button. The button shows only for a page named Car,
            // in any letter case, with the exact title EPS.
            try {
                final String title = bundle.getString("title");
                if (page.equalsIgnoreCase("Car")&& title.equals("EPS")){
                    fabEPSWrite.setVisibility(View.VISIBLE);
                    initFabWriteWarn();
                }else {
                    fabEPSWrite.setVisibility(View.GONE);
                }
                bundle.getString("pageNo");
            }catch (Exception exception){
                exception.printStackTrace();
                fabEPSWrite.setVisibility(View.GONE);
            }
        }
        initRecyclerView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ECU");
        intentFilter.addAction("ResponseFailure");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext())
                .registerReceiver(mEcuMessageReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext())
                .unregisterReceiver(mEcuMessageReceiver);
    }

    private final BroadcastReceiver mEcuMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Objects.requireNonNull(action);
            switch (action) {
                case "ECU":
                    ArrayList<EcuDataModel> ecuDataModels = (ArrayList<EcuDataModel>) intent.getSerializableExtra("responseBytes");
                    // dataList is cleared and refilled rather than reassigned because the adapter
                    // holds this same list object. A broadcast without the "responseBytes" extra
                    // makes requireNonNull throw after the clear.
                    if (dataList.size() > 0) {
                        dataList.clear();
                    }
                    Objects.requireNonNull(ecuDataModels);
                    dataList.addAll(ecuDataModels);
                    if (ecuPageAdapter!=null){
                        ecuPageAdapter.notifyDataSetChanged();
                    }
                    ((SubHome)requireActivity()).leftScrollEnable();
                    break;
                // On failure, leftScrollEnable() runs only when
                // SubHome.checkForClickableOfButtons() returns false.
                case "ResponseFailure": if(!((SubHome) getActivity()).checkForClickableOfButtons()){
                    ((SubHome) getActivity()).leftScrollEnable();
                }
            }
        }
    };

    /**
     * Binds dataList to the RecyclerView with a vertical LinearLayoutManager. It must run after
     * onCreateView has looked up recyclerView, because it uses that field.
     */
    private void initRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ecuPageAdapter = new EcuPageAdapter(dataList, getActivity());
        recyclerView.setAdapter(ecuPageAdapter);
    }

    private void initFabWriteWarn(){

        fabEPSWrite.setOnClickListener(view -> {
            // The unsubscribe request goes out as soon as the button is tapped, before the user
            // answers. The No handler below sends the subscribe request for "EPS" with
            // AppConstant.PERIODICITY.
            AppUtility.sendUnsubscribeRequest();
            new CCDTAlertDialog(requireContext()).builder()
                    .setTitle(requireActivity().getResources().getString(R.string.warning)).setMessage("EPS Calibration \n" +
                    "\n" +
                    "Are Front Tires Centered ?")
                    .setNegativeBtnText(getResources().getString(R.string.no))
                    .setPositiveBtnBackground(R.color.red)
                    .setPositiveBtnText(getResources().getString(R.string.yes))
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.red)
                    .setTitleIcon(R.drawable.fault,
                            CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(dialogView ->  {
                        try {
                            // The two lists are filled in the same order, one register value per
                            // command name: "EPS Command Zero" with 1, then "VCM NV Memory Write"
                            // with 1. createWriteRequest therefore reports a count of 2.
                            final ArrayList<Object> registerValues = new ArrayList<>();
                            final ArrayList<Object> majorCommandIDs = new ArrayList<>();
                            registerValues.add(1);
                            registerValues.add(1);
                            majorCommandIDs.add("EPS Command Zero");
                            majorCommandIDs.add("VCM NV Memory Write");
                            // A failure while starting the write is logged and shown as a short
                            // toast; the outer catch only prints the stack trace of any other
                            // exception.
                            try {
                                createWriteRequest(registerValues, majorCommandIDs, "EPS");
                            } catch (Exception e) {
                                Log.e("CCDT:", "Write Not Successful --->" + e);
                                Toast.makeText(CCDTDiagApp.getAppContext(), " Write Not successful  ", Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } ).OnNegativeClicked(dialogView ->  {

                RequestParams.getRequestParams(requireContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID,"EPS",AppConstant.PERIODICITY);
                AppUtility.sendRequestToService(requireContext());

                    }).build();

        });

    }

    /**
     * Stores "ResponseFor" before the service starts, so the value is in place when the write is
     * sent. The command count is registerValues.size().
     */
    private void createWriteRequest(ArrayList<Object> registerValues, ArrayList<Object> majorCommandIDs, String responseFor) {
        PrefManager.setStringDefaults("ResponseFor",responseFor,CCDTDiagApp.getAppContext());
        // Sends one request with the write command ID, the session ID stored under "SessionID",
        // the command count, both lists and an empty byte array.
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID,1,PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()),0,0,registerValues.size(),majorCommandIDs,registerValues,new byte[0],"Subscribe","Write Request");
    }

}
