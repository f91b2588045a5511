package com.cc.ccdtdiagapp.ui.graph;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.cc.ccdtdiagapp.R;

import java.util.ArrayList;

/**
 * A checkbox list of GraphParamModel rows. checkedItems records the parameter names the user has
 * ticked.
 */
public class GraphParamAdapter extends ArrayAdapter {

    private ArrayList dataSet;
    Context mContext;

    ArrayList<String> checkedItems = new ArrayList<>();

    // View lookup cache
    private static class ViewHolder {
        CheckBox checkBox;
    }


    public GraphParamAdapter(ArrayList data, Context context) {
        super(context, R.layout.config_param_items, data);
        this.dataSet = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public GraphParamModel getItem(int position) {
        return (GraphParamModel) dataSet.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.config_param_items, parent, false);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.graphParamCheckbox);
            result = convertView;
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;

        }

        GraphParamModel item = getItem(position);
        // Populate the data into the template view using the data object
        viewHolder.checkBox.setText(item.paramName);
        // Once any name is in checkedItems, that list alone decides each box and the model's own
        // checked flag is ignored. While the list is empty, the names of all models flagged
        // checked are recorded in it, so those rows stay ticked and are returned as checked.
        if(checkedItems.size() > 0){
            boolean checked = false;
            for(int i=0; i<checkedItems.size(); i++){
                if(checkedItems.get(i).equals(item.paramName)){
                    checked = true;
                }
            }
            if(checked)
                viewHolder.checkBox.setChecked(true);
            else
                viewHolder.checkBox.setChecked(false);
        }else {
            viewHolder.checkBox.setChecked(item.checked);
            for (Object model : dataSet) {
                if (((GraphParamModel) model).checked)
                    checkedItems.add(((GraphParamModel) model).paramName);
            }
        }
        // Reattached on every bind. It reads the name from the checkbox text at click time, so a
        // recycled view updates the row it currently shows. Matching is by name, so rows with the
        // same paramName share one state.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewHolder.checkBox.isChecked()
                        && !checkedItems.contains(viewHolder.checkBox.getText().toString())) {
                    checkedItems.add(viewHolder.checkBox.getText().toString());
                } else if (checkedItems.contains(viewHolder.checkBox.getText().toString())) {
                    checkedItems.remove(viewHolder.checkBox.getText().toString());
                }
            }
        });
        // Return the completed view to render on screen
        return result;
    }

    /**
     * Returns the adapter's own list, which later clicks keep changing.
     */
    public ArrayList<String> getCheckedItems(){
        return checkedItems;
    }
}
