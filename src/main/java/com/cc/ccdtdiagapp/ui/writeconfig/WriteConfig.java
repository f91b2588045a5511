/*
 * Fragment that shows the list of writable configuration items and its four action buttons. When
 * `AppConstant.CARTYPE` is "Invalid" it only shows a blocking warning and never builds the list or
 * the presenter. Otherwise it wires the RecyclerView to `dataList`, creates a `WritePagePresenter`
 * with this fragment as its view, and has it load its data. The presenter then pushes rows back
 * through `updateRecyclerView`. The presenter's intent registration follows the fragment's
 * resume/pause cycle, and button clicks are forwarded to presenter actions.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.model.WritePageItem;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.presenter.WritePagePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WriteConfig extends Fragment implements WritePagePresenter.View, View.OnClickListener {

    View view;
    private WritePageAdapter adapter;
    /**
     * Owned here and handed by reference to `WritePageAdapter`, so the adapter sees every change
     * made to this list in place.
     */
    private final ArrayList<WritePageItem> dataList = new ArrayList<>();
    private WritePagePresenter writePagePresenter;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        view = inflater.inflate(R.layout.fragment_write_config, container, false);

        // The presenter is created only in the else branch, so every later use of
        // `writePagePresenter` repeats this same check to avoid touching a null field.
        if (AppConstant.CARTYPE.equals("Invalid")) {
            showInvalidBatteryType();
        } else {
            initViews(view);
            writePagePresenter = new WritePagePresenter(this, getActivity());
            // Initial data is loaded in two calls: first `getDataFromJson`, then
            // `updateWriteConfigData` with false and null.
            writePagePresenter.getDataFromJson(requireContext());
            writePagePresenter.updateWriteConfigData(requireContext(), false, null);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregistration in `onPause`, so the presenter's receiver
        // is active only while this fragment is in the foreground.
        if (!AppConstant.CARTYPE.equals("Invalid")) writePagePresenter.registerIntent(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!AppConstant.CARTYPE.equals("Invalid")) writePagePresenter.unRegisterIntent(getActivity());
    }

    @Override
    public void updateRecyclerView(List<WritePageItem> mValues) {
        // Clears and refills the existing list rather than replacing it, because the adapter holds
        // this exact list object. A null `mValues` throws before anything is added, after the old
        // rows have already been cleared.
        if (dataList.size() > 0) dataList.clear();
        dataList.addAll(Objects.requireNonNull(mValues));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void showProgressBar() {
    }

    @Override
    public void hideProgressBar() {
    }


    /**
     * Dispatches on the clicked view's id. All four buttons share this fragment as their listener
     * through `initViews`.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnGet_write) {
            writePagePresenter.sendReadRequest(requireContext());
        } else if (id == R.id.btnUpdateAll_write) {
            writePagePresenter.writeSelectedValues(requireContext());
            // The keyboard is hidden after a write, since the speed fields are edit texts that may
            // still have focus.
            CCDTDiagApp.hideKeyboard(requireActivity());
        } else if (id == R.id.btnSaveCFG_write) {
            writePagePresenter.saveAllConfigData();
        } else if (id == R.id.btnLoadCFG_write) {
            writePagePresenter.loadAllConfigData(requireContext());
        }
    }

    /**
     * The adapter receives `dataList` itself, so it must be created before the presenter calls
     * `updateRecyclerView`.
     */
    private void initViews(View v) {
        RecyclerView mRecyclerView = v.findViewById(R.id.recyclerWritePage);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new WritePageAdapter(dataList, getActivity());
        mRecyclerView.setAdapter(adapter);
        Button btnGet = v.findViewById(R.id.btnGet_write);
        Button btnUpdate = v.findViewById(R.id.btnUpdateAll_write);
        Button btnSave = v.findViewById(R.id.btnSaveCFG_write);
        Button btnLoad = v.findViewById(R.id.btnLoadCFG_write);

        btnGet.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnLoad.setOnClickListener(this);
    }

    /**
     * Shows a dialog that cannot be cancelled. Its only button sends the activity back, so the
     * user cannot stay on a page that has no list and no presenter.
     */
    private void showInvalidBatteryType() {
        new CCDTAlertDialog(requireContext()).builder()
                .setTitle(requireActivity().getResources().getString(R.string.warning))
                .setMessage(requireActivity().getResources().getString(R.string.invalid_car_type_write))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(requireActivity().getResources().getString(R.string.ok)).isCancellable(false)
                .setTitlebgcolor(R.color.red).setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v -> requireActivity().onBackPressed()).build();
    }

}
