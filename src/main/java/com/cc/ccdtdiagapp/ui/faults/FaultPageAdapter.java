/*
 * Shows fault rows in a RecyclerView in one of four modes fixed at construction. "List All" and
 * "List Reset" show every column and color each row by whether its fault is active. "Active" shows
 * ECU, code, description and severity on alternating backgrounds, and "Snap Shot" shows two
 * columns. Column widths for "Active" and "Snap Shot" are set once per view holder by rewriting
 * layout weights, while text and colors are set on every bind. Tapping a row hides the host's
 * clear and reset buttons and adds a detail fragment through loadFragment, passing either a
 * snapshot number or the DTC code.
 */
package com.cc.ccdtdiagapp.ui.faults;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;

import java.util.List;

public class FaultPageAdapter extends RecyclerView.Adapter<FaultPageAdapter.MyViewHolder> {

    /**
     * Held by reference, so rows the caller adds or removes appear after a notify call;
     * getItemCount reads its size live.
     */
    private List<FaultDataModel> faultsList;
    /**
     * Cast to SubHome whenever a row is tapped, so the adapter must be built with that activity as
     * its context.
     */
    private Context context;
    /**
     * Matched exactly against "List All", "List Reset", "Active" and "Snap Shot". Any other value
     * leaves the inflated weights in place and binds no text.
     */
    private String page;


    /**
     * Non-static so the constructor can read page and call setParams on the enclosing adapter.
     */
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

            // Weights are fixed here rather than in onBindViewHolder because page is the same for
            // every row of one adapter. For "Active" they add to 0.8+0.4+2.4+0+0+0.4 = 4, matching
            // the weight sum, so the two count columns get no share of the width.
            if(page.equals("Active")){
                ecu.setLayoutParams(setParams(ecu,(float) 0.8));
                dtc.setLayoutParams(setParams(dtc,(float) 0.4));
                desc.setLayoutParams(setParams(desc,(float) 2.4));
                countTotal.setLayoutParams(setParams(countTotal,0));
                sinceReset.setLayoutParams(setParams(sinceReset,0));
                severity.setLayoutParams(setParams(severity,(float) 0.4));
                panel.setWeightSum(4);
            }
            else if(page.equals("Snap Shot")){
                ecu.setLayoutParams(setParams(ecu,1));
                dtc.setLayoutParams(setParams(dtc,0));
                desc.setLayoutParams(setParams(desc,1));
                countTotal.setLayoutParams(setParams(countTotal,0));
                sinceReset.setLayoutParams(setParams(sinceReset,0));
                severity.setLayoutParams(setParams(severity,0));
                panel.setWeightSum(2);
            }
        }
    }

    /**
     * Changes the weight on the view's own layout params object and returns that same object; the
     * cast requires each column to sit directly inside a LinearLayout. Passing it back to
     * setLayoutParams makes the view request a new layout, so the new weight takes effect.
     */
    private LinearLayout.LayoutParams setParams(TextView txtView, float weight){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtView.getLayoutParams();
        params.weight = weight;
        return params;
    }

    public FaultPageAdapter(List<FaultDataModel> faultsList, String page, Context context) {
        this.faultsList = faultsList;
        this.page = page;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fault_recyclerlayout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        int textColor;
        // An exception while binding, such as a position past the end of the list, is printed, and
        // the row keeps whatever it showed before.
        try{
            final FaultDataModel dataModel = faultsList.get(position);
            switch(page){

                case "List All":
                case "List Reset":
                    holder.ecu.setText(dataModel.getEcuName());
                    // Appending an empty string turns the numeric code into text; a tap parses
                    // that same text back into an int.
                    holder.dtc.setText( dataModel.getDtcCode() + "");
                    holder.desc.setText(dataModel.getFaultDescription());
                    holder.countTotal.setText( dataModel.getFaultCountTotal()+ "");
                    holder.sinceReset.setText(dataModel.getFaultCountSinceReset()+ "");
                    holder.severity.setText(dataModel.getFaultSeverity());

                    // Text color and background are both set in each branch because holders are
                    // recycled and would otherwise keep the previous row's look.
                    if(dataModel.isActiveFault()){
                        textColor = Color.RED;
                        holder.panel.setBackgroundColor(Color.parseColor("#ADAFAF"));
                    }
                    else{
                        textColor = Color.WHITE;
                        holder.panel.setBackgroundColor(Color.parseColor("#4D4F53"));
                    }
                    holder.ecu.setTextColor(textColor);
                    holder.dtc.setTextColor(textColor);
                    holder.desc.setTextColor(textColor);
                    holder.countTotal.setTextColor(textColor);
                    holder.sinceReset.setTextColor(textColor);
                    holder.severity.setTextColor(textColor);
                    break;

                case "Active":
                    // Odd positions get one background and even positions the other, so rows 0 and
                    // 2 match while row 1 differs.
                    if(position%2 == 1){
                        holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
                    }
                    else{
                        holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
                    }
                    holder.ecu.setText(dataModel.getEcuName());
                    holder.dtc.setText( dataModel.getDtcCode() + "");
                    holder.desc.setText(dataModel.getFaultDescription());
                    holder.severity.setText(dataModel.getFaultSeverity());
                    break;

                case "Snap Shot":
                    if (position%2 == 1) {
                        holder.itemView.setBackgroundColor(Color.parseColor("#4D4F53"));
                    } else {
                        holder.itemView.setBackgroundColor(Color.parseColor("#ADAFAF"));
                    }
                    // In this mode the first column holds the description and the third holds the
                    // ECU name, the reverse of the other modes. The DTC column has zero weight
                    // from the holder constructor.
                    holder.ecu.setText(dataModel.getFaultDescription());
                    holder.dtc.setText(dataModel.getDtcCode() + "");
                    holder.desc.setText(dataModel.getEcuName());
                    break;
            }

            // The lambda captures this bind's position and model. A later bind of the same holder
            // replaces the listener, so a tap always acts on the row shown.
            holder.panel.setOnClickListener(v -> {
                if(page.equals("Snap Shot")) {
                    // Snapshot numbers start at 1, so row 0 requests snapshot 1 and row 4 requests
                    // snapshot 5. A row whose ECU name is "Vehicle Time" opens nothing.
                    int actualPosition = position + 1;
                    if(!dataModel.getEcuName().equals("Vehicle Time")){
                        ((SubHome)context).clearFaultsBtn.setVisibility(View.INVISIBLE);
                        ((SubHome)context).resetFaultsBtn.setVisibility(View.INVISIBLE);
                        // FaultSnapshot reads only the snapshot number, so the text arguments are
                        // empty strings.
                        loadFragment(new FaultSnapshot(),"","","","", R.id.frameLayoutHead,true, actualPosition, "Snapshot_Attribute");
                    }
                }
                else {
                    ((SubHome)context).clearFaultsBtn.setVisibility(View.INVISIBLE);
                    ((SubHome)context).resetFaultsBtn.setVisibility(View.INVISIBLE);
                    // The request id is parsed from the DTC text set during bind, so that text
                    // must be a plain integer; for example, "1234" gives 1234.
                    loadFragment(new FaultAttribute(), dataModel.getEcuName(), dataModel.getFaultDescription(), dataModel.getFaultSeverity(), "" + dataModel.getDtcCode(), R.id.frameLayoutHead, true, Integer.parseInt(holder.dtc.getText().toString()), "Fault_Attribute");
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The fragment is added over the container, which is hidden, not swapped out, so the list
     * underneath stays alive. With backStackReq set, a later popBackStack removes it. The target
     * fragment reads "sendReqFor" from the bundle.
     */
    private void loadFragment(Fragment fragment, String faultEcu, String faultDescription, String faultSeverity, String faultCode, int container, Boolean backStackReq, int sendReqFor, String tag){
        // The add, hide and back-stack entry go into one transaction, so popping that entry undoes
        // the add and the hide together and shows the center fragment again.
        FragmentTransaction fragmentTransaction = ((SubHome)context).getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("ecu", faultEcu);
        bundle.putString("description", faultDescription);
        bundle.putString("severity", faultSeverity);
        bundle.putString("dtccode", faultCode);
        // Lets the opened fragment know which list mode opened it.
        bundle.putString("page", page);
        bundle.putInt("sendReqFor",sendReqFor);
        fragment.setArguments(bundle);
        fragmentTransaction.add(container, fragment, tag);
        // Expects a fragment to be present in R.id.centerinside when this runs.
        fragmentTransaction.hide(((SubHome)context).getSupportFragmentManager().findFragmentById(R.id.centerinside));
        if (backStackReq) {
            fragmentTransaction.addToBackStack(null);
        }
        // Commit the transaction
        fragmentTransaction.commit();
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so the count reflects the owner's changes once it
        // notifies.
        return faultsList.size();
    }
}
