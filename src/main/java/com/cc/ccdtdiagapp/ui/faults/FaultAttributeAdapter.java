/*
 * Shows each FaultDataModel as a row of fault_recyclerlayout with alternating backgrounds. Each
 * view holder reweights its six text columns once, when it is created, so that only two columns
 * share the row, and onBindViewHolder fills just those two. The list is held by reference, so the
 * owning fragment refreshes it in place and notifies the adapter.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.R;

import java.util.List;

public class FaultAttributeAdapter extends RecyclerView.Adapter<FaultAttributeAdapter.MyViewHolder> {

    private final List<FaultDataModel> faultsList;

    public FaultAttributeAdapter(List<FaultDataModel> faultsList, Context context) {
        this.faultsList = faultsList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView ecu;
        final TextView dtc;
        final TextView desc;
        final TextView countTotal;
        final TextView sinceReset;
        final TextView severity;
        final LinearLayout panel;

        MyViewHolder(View view) {
            super(view);
            ecu = view.findViewById(R.id.ecu);
            dtc = view.findViewById(R.id.dtccode);
            desc = view.findViewById(R.id.description);
            countTotal = view.findViewById(R.id.counttotal);
            sinceReset = view.findViewById(R.id.countreset);
            severity = view.findViewById(R.id.severity);
            panel = view.findViewById(R.id.rowPanel);
            // The ecu and desc columns get weight 1 and the other four get weight 0. With
            // weightSum 2, the two weighted columns split the distributed width equally.
            ecu.setLayoutParams(setParams(ecu, 1));
            dtc.setLayoutParams(setParams(dtc, 0));
            desc.setLayoutParams(setParams(desc, 1));
            countTotal.setLayoutParams(setParams(countTotal, 0));
            sinceReset.setLayoutParams(setParams(sinceReset, 0));
            severity.setLayoutParams(setParams(severity, 0));
            panel.setWeightSum(2);

        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fault_recyclerlayout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final FaultDataModel model = faultsList.get(position);
        // Odd rows use #4D4F53 and even rows use #ADAFAF on the whole item view; for example,
        // position 2 uses #ADAFAF.
        if (position % 2 == 1) {
            holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
        }
        // The view named ecu receives the fault description and the view named desc receives the
        // ECU name. The other four columns are not set here.
        holder.ecu.setText(model.getFaultDescription());
        holder.desc.setText(model.getEcuName());
    }

    private LinearLayout.LayoutParams setParams(TextView view, float weight) {
        // Changes the view's existing LayoutParams object and returns it; the cast requires the
        // view's parent to be a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
        param.weight = weight;
        return param;
    }

    @Override
    public int getItemCount() {
        return faultsList.size();
    }


}
