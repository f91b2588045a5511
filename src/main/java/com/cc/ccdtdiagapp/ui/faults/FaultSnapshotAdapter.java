/*
 * Binds snapshot records to the same row layout that FaultPageAdapter uses, choosing the column
 * layout for each row at bind time rather than once per holder. A record whose DTC code is -1
 * becomes a two-column row with the description first and the ECU name second. Any other record
 * becomes a four-column fault row whose text is red when the fault is active and white otherwise.
 * Rows alternate between two backgrounds by position.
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

public class FaultSnapshotAdapter extends RecyclerView.Adapter<FaultSnapshotAdapter.MyViewHolder> {

    /**
     * Shared with FaultSnapshot, which clears and refills this list before notifying.
     */
    private List<FaultDataModel> faultsList;
    /**
     * Used to look up the red and white color resources.
     */
    private Context context;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView ecu,dtc,desc,countTotal,sinceReset,severity;
        LinearLayout panel;

        MyViewHolder(View view) {
            super(view);

            ecu =  view.findViewById(R.id.ecu);
            dtc =  view.findViewById(R.id.dtccode);
            desc =  view.findViewById(R.id.description);
            countTotal =  view.findViewById(R.id.counttotal);
            sinceReset =  view.findViewById(R.id.countreset);
            severity =  view.findViewById(R.id.severity);
            panel = view.findViewById(R.id.rowPanel);
        }
    }

    public FaultSnapshotAdapter(List<FaultDataModel> faultsList, String page, Context context) {
        this.faultsList = faultsList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fault_recyclerlayout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        final FaultDataModel dataModel = faultsList.get(position);
        // Odd positions use one background and even positions the other, so rows 0 and 2 match
        // while row 1 differs.
        if(position%2 == 1){
            holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
        }
        else{
            holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
        }
        // Both branches set all six weights and the weight sum because a recycled holder may last
        // have shown the other kind of row. Here 0.4+0.8+2.4+0+0+0.4 = 4 matches the sum, so the
        // description takes 2.4/4, or 60%, of the width.
        if(dataModel.getDtcCode() !=-1){
            holder.ecu.setLayoutParams(setParams(holder.ecu,(float) 0.4));
            holder.dtc.setLayoutParams(setParams(holder.dtc,(float) 0.8));
            holder.desc.setLayoutParams(setParams(holder.desc,(float) 2.4));
            holder.countTotal.setLayoutParams(setParams(holder.countTotal,0));
            holder.sinceReset.setLayoutParams(setParams(holder.sinceReset,0));
            holder.severity.setLayoutParams(setParams(holder.severity,(float) 0.4));
            holder.panel.setWeightSum(4);

            holder.ecu.setText(dataModel.getEcuName());
            holder.dtc.setText( dataModel.getDtcCode() + "");
            holder.desc.setText(dataModel.getFaultDescription());
            holder.severity.setText(dataModel.getFaultSeverity());
            // All four visible columns get a color in both branches, for the same recycling
            // reason.
            if(dataModel.isActiveFault()){
                holder.ecu.setTextColor(context.getResources().getColor(R.color.red));
                holder.dtc.setTextColor(context.getResources().getColor(R.color.red));
                holder.desc.setTextColor(context.getResources().getColor(R.color.red));
                holder.severity.setTextColor(context.getResources().getColor(R.color.red));
            }

            else{
                holder.ecu.setTextColor(context.getResources().getColor(R.color.white));
                holder.dtc.setTextColor(context.getResources().getColor(R.color.white));
                holder.desc.setTextColor(context.getResources().getColor(R.color.white));
                holder.severity.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        else{
            // A code of -1 selects the two-column form: ECU and description get weight 1 each out
            // of a sum of 2, splitting the row evenly, and every other column gets zero.
            holder.ecu.setLayoutParams(setParams(holder.ecu,1));
            holder.dtc.setLayoutParams(setParams(holder.dtc,0));
            holder.desc.setLayoutParams(setParams(holder.desc,1));
            holder.countTotal.setLayoutParams(setParams(holder.countTotal,0));
            holder.sinceReset.setLayoutParams(setParams(holder.sinceReset,0));
            holder.severity.setLayoutParams(setParams(holder.severity,0));
            holder.panel.setWeightSum(2);

            // The first column shows the description and the second the ECU name; only these two
            // get text and color here.
            holder.ecu.setText(dataModel.getFaultDescription());
            holder.desc.setText( dataModel.getEcuName());
            holder.ecu.setTextColor(context.getResources().getColor(R.color.white));
            holder.desc.setTextColor(context.getResources().getColor(R.color.white));
        }

    }

    /**
     * Changes the weight on the view's existing params and returns the same object, so the
     * following setLayoutParams call triggers a new layout; the cast needs the column's parent to
     * be a LinearLayout.
     */
    private LinearLayout.LayoutParams setParams(TextView txtView, float weight){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtView.getLayoutParams();
        params.weight = weight;
        return params;
    }

    @Override
    public int getItemCount() {
        return faultsList.size();
    }
}
