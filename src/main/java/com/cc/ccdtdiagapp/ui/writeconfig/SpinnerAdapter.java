/*
 * Supplies the rows of a spinner whose entries are strings holding a bracketed number followed by
 * comma-separated text. Each row splits its entry into two text views, one for the bracketed part
 * and one for the rest, and `getItemPositionByValue` maps a saved value back to a row index so a
 * stored choice can be selected again.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cc.ccdtdiagapp.R;

import org.apache.commons.lang3.StringUtils;

public class SpinnerAdapter extends BaseAdapter {

    private final String[] spinValues;

    private final LayoutInflater inflater;


    public SpinnerAdapter(Context context, String[] valueArr) {
        spinValues = valueArr;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return spinValues.length;
    }

    @Override
    public Object getItem(int position) {
        return spinValues[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = inflater.inflate(R.layout.spinner_wheelrpm, null);

        TextView wheelRpmText = view.findViewById(R.id.wheelRPMText);
        TextView spinText = view.findViewById(R.id.spinText);

        // The "  --  " entry has no brackets, so it shows the dashes alone with a blank second
        // line. For any other entry, such as "[250] Small,Road", the first view shows "250" plus a
        // newline, and the second view shows " Small", a newline, "Road" and a newline, because
        // each comma becomes a line break.
        if (spinValues[position].equals("  --  ")) {
            wheelRpmText.setText("  --  ");
            spinText.setText(" ");
        } else {
            // Text inside the brackets is the RPM value, the rest is the description
            wheelRpmText.setText(StringUtils.substringBetween(spinValues[position], "[", "]") + "\n");
            // Takes everything after the first "]", so only the first bracketed pair is split off.
            String txt = (spinValues[position].substring(spinValues[position].indexOf("]") + 1));
            if (txt.contains(",")) {
                spinText.setText(txt.replace(",", "\n") + "\n");
            } else {
                spinText.setText(txt + "\n");
            }
        }
        return view;
    }

    /**
     * Returns the index of the first entry that contains `value` as a substring. It falls back to
     * 0 when nothing matches, which is the same answer as a match on the first entry; an empty
     * `value` is contained in every entry and also gives 0.
     */
    public int getItemPositionByValue(String value) {
        int pos = 0;
        for (int i = 0; i < spinValues.length; i++) {
            if (spinValues[i].contains(value)) {
                pos = i;
                break;
            }
        }
        return pos;
    }


}
