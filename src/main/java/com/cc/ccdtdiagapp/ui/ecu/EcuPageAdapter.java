/*
 * Turns EcuDataModel items into title and value rows of ecu_recyclerlayout with alternating row
 * colors. It keeps the list it is given rather than a copy, so the owner changes that list and
 * calls notifyDataSetChanged to refresh the rows.
 */
package com.cc.ccdtdiagapp.ui.ecu;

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

public class EcuPageAdapter extends RecyclerView.Adapter<EcuPageAdapter.MyViewHolder> {

    private final List<EcuDataModel> ecuDataList;

    public EcuPageAdapter(List<EcuDataModel> ecuDataList, Context context) {
        this.ecuDataList = ecuDataList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;
        final LinearLayout panel;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            value = view.findViewById(R.id.value);
            panel = view.findViewById(R.id.ecuLayout);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ecu_recyclerlayout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            EcuDataModel model = ecuDataList.get(position);
            holder.title.setText(model.getTitle());
            holder.value.setText(model.getValue());
            // Gives each value view a description based on its position, for example "val3" for
            // the fourth row, so rows can be told apart.
            holder.value.setContentDescription("val"+position);
            // Odd positions get the #4D4F53 panel and even positions get #ADAFAF, so position 0
            // uses #ADAFAF and position 1 uses #4D4F53.
            if (position % 2 == 1) {
                holder.panel.setBackgroundColor(Color.parseColor("#4D4F53"));
            } else {
                holder.panel.setBackgroundColor(Color.parseColor("#ADAFAF"));
            }
    }

    @Override
    public int getItemCount() {
        return ecuDataList.size();
    }

}
