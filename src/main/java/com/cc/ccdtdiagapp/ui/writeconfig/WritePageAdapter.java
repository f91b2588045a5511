/*
 * Binds each writable configuration item to a row that has a title, the value read from the
 * device, and one input widget chosen by the item's title. The two off-peak time rows use a time
 * picker, the two speed rows use filtered edit texts, and rows that have spinner values use a
 * spinner. The user's pending inputs are not kept on the items. They live in static maps in
 * `WriteUtility` (`timerItems`, `editTextItems`, `spinnerItems`) keyed by the item title, which is
 * also stored as the widget's tag. Because of this, a row that is rebound after recycling shows
 * the latest entry. When the presenter's load flag is set and saved values exist, each bind first
 * copies the saved value into the matching map and then displays it.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.model.WritePageItem;
import com.cc.ccdtdiagapp.utilities.others.AppTextValidator;
import com.cc.ccdtdiagapp.utilities.others.DecimalDigitsFilter;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.cc.ccdtdiagapp.utilities.presenter.WritePagePresenter;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class WritePageAdapter extends RecyclerView.Adapter<WritePageAdapter.MyViewHolder> {

    /**
     * The same list instance the fragment fills, so `getItemCount` and binding follow the
     * fragment's in-place updates.
     */
    private final List<WritePageItem> writePageItems;
    private Activity activity;


    public WritePageAdapter(List<WritePageItem> items, Activity activity) {
        this.writePageItems = items;
        this.activity = activity;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.write_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        try {
            final WritePageItem posVal = writePageItems.get(position);

            holder.title.setText(posVal.getTitle());
            holder.getText.setText((posVal.getGet_value()));

            // Both off-peak rows share one branch and are told apart only by the tag, which is the
            // title.
            if (posVal.getTitle().equals("OffPeak Charging Start Time") || posVal.getTitle().equals("OffPeak Charging End Time")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.GONE);
                holder.postTextMRS.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.VISIBLE);
                holder.postTextClk.setTag(posVal.getTitle());
                // On load, the saved time overwrites the pending entry for this title before it is
                // shown.
                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    String time = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, posVal.getTitle());
                    WriteUtility.timerItems.put(holder.postTextClk.getTag().toString(), time);
                }

                String shownTime = WriteUtility.timerItems.get(holder.postTextClk.getTag().toString());
                // A picked time is held as UTC milliseconds into the day, and is shown again in
                // the app's zone.
                holder.postTextClk.setText(shownTime != null && shownTime.matches("\\d+") ? TimeUtility.timeFromZone(Long.parseLong(shownTime), PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC")) : shownTime);
                holder.postTextClk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Makes the field non-typable, so the picker is the only way to change
                            // it.
                            holder.postTextClk.setInputType(InputType.TYPE_NULL);
                            Calendar mcurrentTime = Calendar.getInstance();
                            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                            int minute = mcurrentTime.get(Calendar.MINUTE);
                            TimePickerDialog mTimePicker;
                            // The picker opens at the current local hour and minute. The last
                            // argument selects the 12-hour dial.
                            mTimePicker = new TimePickerDialog(activity, (timePicker, selectedHour, selectedMinute) -> {
                                // Zero-pads both parts and joins them with the colon string
                                // resource, so 9 and 5 become "09", the colon, then "05".
                                String selectedTime = String.format("%02d", selectedHour) + activity.getResources().getString(R.string.colon) + String.format("%02d", selectedMinute);
                                holder.postTextClk.setText(selectedTime);
                                // Stores the readable "HH:mm" text first. The next step then
                                // replaces it with the UTC millisecond value under the same title
                                // key.
                                WriteUtility.timerItems.put(holder.postTextClk.getTag().toString(), selectedTime);

                                if (!selectedTime.isEmpty()) {
                                    String SelectedtimeZone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");

                                    // Converts the picked time from the app zone to UTC, and
                                    // `TimeToLong` turns it into a number that is stored as a
                                    // digit string. The next bind recognises that string by its
                                    // all-digits form and converts it back for display.
                                    String strUTC = TimeUtility.SelectedZoneTimeToUTCTime(selectedTime, SelectedtimeZone, "UTC");
                                    long l = TimeUtility.TimeToLong(strUTC);
                                    WriteUtility.timerItems.put(posVal.getTitle(), "" + l);
                                }
                            }, hour, minute, false);//No 24 hour time
                            mTimePicker.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (posVal.getTitle().equals("Maximum Forward Speed")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.VISIBLE);
                holder.postTextMRS.setVisibility(View.GONE);
                holder.postTextMFS.setTag(posVal.getTitle());

                // An empty saved value leaves any pending entry in place. A non-empty one passes
                // through `applyUnitsOnLoadConfig` before it is stored.
                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    String val = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, posVal.getTitle());
                    if (!val.isEmpty()) {
                        WriteUtility.editTextItems.put(holder.postTextMFS.getTag().toString(), WriteUtility.applyUnitsOnLoadConfig(val));
                    }
                }

                holder.postTextMFS.setText(WriteUtility.editTextItems.get(holder.postTextMFS.getTag().toString()));
                // Records every edit under this row's title, so the typed text survives recycling
                // and can be read later for writing.
                holder.postTextMFS.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        WriteUtility.editTextItems.put(holder.postTextMFS.getTag().toString(), s.toString());
                    }
                });
                // Input is limited by a `DecimalDigitsFilter` built with 3 and 1.
                holder.postTextMFS.setFilters(new InputFilter[]{new DecimalDigitsFilter(3, 1)});
                // Blank input is skipped before range checking; otherwise the trimmed text and the
                // field go to `maxSpeedValidation`.
                holder.postTextMFS.addTextChangedListener(new AppTextValidator(holder.postTextMFS) {
                    @Override
                    public void validate(TextView textView, String text) {

                        final String maxForwardSpeedVal = holder.postTextMFS.getText().toString().trim();
                        if (maxForwardSpeedVal.isEmpty()) return;
                        WriteUtility.maxSpeedValidation(maxForwardSpeedVal, holder.postTextMFS);
                    }
                });
            } else if (posVal.getTitle().equals("Maximum Reverse Speed")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.GONE);
                holder.postTextMRS.setVisibility(View.VISIBLE);
                holder.postTextMRS.setTag(posVal.getTitle());

                // Loads the reverse speed the same way as the forward speed, storing the
                // unit-converted saved value under this title.
                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    String val = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, posVal.getTitle());
                    if (!val.isEmpty()) {
                        WriteUtility.editTextItems.put(holder.postTextMRS.getTag().toString(), WriteUtility.applyUnitsOnLoadConfig(val));
                    }
                }
                holder.postTextMRS.setText(WriteUtility.editTextItems.get(holder.postTextMRS.getTag().toString()));
                holder.postTextMRS.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        WriteUtility.editTextItems.put(holder.postTextMRS.getTag().toString(), s.toString());
                    }
                });
                holder.postTextMRS.setFilters(new InputFilter[]{new DecimalDigitsFilter(3, 1)});
                // Unlike the forward field, the field is handed to `maxRevSpeedValidation` without
                // a blank check here.
                holder.postTextMRS.addTextChangedListener(new AppTextValidator(holder.postTextMRS) {
                    @Override
                    public void validate(TextView textView, String text) {
                        WriteUtility.maxRevSpeedValidation(holder.postTextMRS);
                    }
                });
            } else if (posVal.getPost_value_spinner() != null) {
                holder.postSpin.setVisibility(View.VISIBLE);
                holder.postTextMFS.setVisibility(View.GONE);
                holder.postTextMRS.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.GONE);

                // Only this row uses `SpinnerAdapter`, which shows the bracketed number and its
                // description separately. All other spinners use the platform's simple one-line
                // layouts.
                if (posVal.getTitle().equals("Wheel RPM to MPH")) {
                    SpinnerAdapter adapter = new SpinnerAdapter(activity, posVal.getPost_value_spinner());
                    holder.postSpin.setAdapter(adapter);
                } else {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, posVal.getPost_value_spinner());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.postSpin.setAdapter(adapter);
                }

                // The tag must be set before the load and selection steps below, because both use
                // it as the map key.
                holder.postSpin.setTag(posVal.getTitle()); // Binded Tag with this spinner.

                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    int i = -1;
                    // The saved wheel RPM value is matched by substring through
                    // `getItemPositionByValue`, so a missing match selects position 0. An empty
                    // saved value leaves the stored position untouched. Other spinners use
                    // `selectSpinnerItemByValue`, and its result is always stored.
                    if (posVal.getTitle().equals("Wheel RPM to MPH")) {
                        String val = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, "Wheel RPM to MPH");
                        if (!val.isEmpty()) {
                            i = ((SpinnerAdapter) holder.postSpin.getAdapter()).getItemPositionByValue(val);
                            WriteUtility.spinnerItems.put(holder.postSpin.getTag().toString(), i);
                        }
                    } else {
                        i = WriteUtility.selectSpinnerItemByValue(holder.postSpin, WriteUtility.savedValMap, posVal.getTitle());
                        WriteUtility.spinnerItems.put(holder.postSpin.getTag().toString(), i);
                    }
                }

                // Restores this title's stored position when one exists. If the map has entries
                // but none for this title, the current selection is left as it is. If the map is
                // empty, or restoring throws, the first entry is selected without animation.
                if (WriteUtility.spinnerItems.size() > 0) {
                    try {
                        if (WriteUtility.spinnerItems.get(holder.postSpin.getTag().toString()) != null) {
                            holder.postSpin.setSelection(Objects.requireNonNull(WriteUtility.spinnerItems.get(holder.postSpin.getTag().toString())));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.postSpin.setSelection(0, false);
                    }
                } else {
                    holder.postSpin.setSelection(0, false);
                }

                holder.postSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Saves the chosen position under the title before passing the selection
                        // and `spinnerValues` to `onItemSelectedFromSpinner`.
                        WriteUtility.spinnerItems.put(holder.postSpin.getTag().toString(), i);
                        WriteUtility.onItemSelectedFromSpinner(adapterView, i, holder.postSpin, WriteUtility.spinnerValues, false, null, null);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return writePageItems.size();
    }

    /**
     * Looks up all six views once per row layout; binding then toggles visibility instead of
     * inflating a different layout per item kind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView title, getText;
        final EditText postTextMFS, postTextMRS, postTextClk;
        final Spinner postSpin;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_write);
            getText = view.findViewById(R.id.get_write);
            postTextMFS = view.findViewById(R.id.post_write);
            postTextMRS = view.findViewById(R.id.post_write_mrs);
            postTextClk = view.findViewById(R.id.post_write_text);
            postSpin = view.findViewById(R.id.write_spinner);
        }
    }
}
