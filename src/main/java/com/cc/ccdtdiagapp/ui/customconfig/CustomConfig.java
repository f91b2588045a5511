/*
 * Lets the user build a list of diagnostic parameters by dragging names from a searchable source
 * list into a target list, then subscribes to those parameters and shows their live values in
 * place of the names. The source names come from CustomConfigManager. The chosen names are kept in
 * preferences under "CustomConfigParam" and are restored in setDragAndDrop whenever the view is
 * rebuilt. On resume the fragment registers a local broadcast receiver and sends a subscribe
 * request through getValuesForSelectedParams; each "CustomConfigId" broadcast then passes through
 * updateCustomConfigData, which rewrites the target list as "name:\nvalue" lines. Removing an
 * entry first needs the Clear dialog to be confirmed and then a drag from the target list back to
 * the left side.
 */
package com.cc.ccdtdiagapp.ui.customconfig;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the Get and Clear buttons; both are dispatched by view id in
 * onClick.
 */
public class CustomConfig extends Fragment implements View.OnClickListener{

    private ImageButton btnConfigGet, btnGetClear;
    private LinearLayout layoutleft,targetLayout;
    private ListView listSource;
    private EditText txt_search;
    private ListView listTarget;
    private String[] datasetvalues;
    /**
     * Holds the target entries: bare names after a drop, and "name:\nvalue" lines after a
     * response. droppedAdapter is built over this same list, so any change here shows up once that
     * adapter is notified.
     */
    private List<String> droppedList = new ArrayList<>();
    /**
     * One listener instance serves all four drop areas, and ACTION_DROP tells them apart by view
     * id.
     */
    private MyDragEventListener myDragEventListener = new MyDragEventListener();
    /**
     * These positions are captured at long-press time and read back on ACTION_DROP: sourceindex
     * indexes the current source adapter and destIndex indexes droppedList.
     */
    private int sourceindex, destIndex;
    private ArrayAdapter<String> droppedAdapter, sourceAdapter;
    /**
     * True while the current drag started in the target list and false when it started in the
     * source list; the drop handler uses it to choose between removing and adding.
     */
    private boolean swipeleft = true;
    /**
     * Set only by confirming the Clear dialog and reset by getValuesForSelectedParams, so removal
     * drags work only between a confirmed clear and the next resume or Get press.
     */
    private boolean isClearAdded = false;
    private CustomConfigManager customConfigManager;
    private String droppedItem = null;
    ArrayList<Object> droppedListTostore = new ArrayList<>();
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_custom_config, container, false);
        listSource = (ListView) view.findViewById(R.id.lv_treeviewlist);
        targetLayout = (LinearLayout) view.findViewById(R.id.targetlayout);
        layoutleft = (LinearLayout) view.findViewById(R.id.layoutleft);
        txt_search = (EditText) view.findViewById(R.id.txt_search);
        txt_search.setTextColor(Color.WHITE);
        listTarget = (ListView) view.findViewById(R.id.targetlist);

        btnConfigGet = (ImageButton) view.findViewById(R.id.imgbtnGet);
        btnConfigGet.setOnClickListener(this);
        btnGetClear = (ImageButton) view.findViewById(R.id.imgbtnClear);
        btnGetClear.setOnClickListener(this);

        customConfigManager = CustomConfigManager.getCustomConfigManager(getContext());
        // Loaded before setAdapterAndTextFilter, which builds the source adapter over this array.
        datasetvalues = customConfigManager.getSubscribeParams();

        listSource.setOnItemLongClickListener(listSourceItemLongClickListener);

        // Runs before setDragAndDrop, because that method attaches the drag listener to listSource
        // and reads sourceAdapter indirectly through the drop handler.
        setAdapterAndTextFilter();
        setDragAndDrop();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SubHome) getActivity()).leftScrollEnable();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CustomConfigId");
        intentFilter.addAction("ResponseFailure");
        // Registered before the request is sent at the end of this method, so responses find a
        // receiver in place; onPause unregisters it.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mCustomConfigMessageReceiver, intentFilter);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Re-subscribes to the stored selection each time the fragment becomes visible, paired
        // with the unsubscribe in onPause.
        getValuesForSelectedParams();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtility.sendUnsubscribeRequest();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mCustomConfigMessageReceiver);
    }


    private void setAdapterAndTextFilter() {
        sourceAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, datasetvalues) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;
                try {
                    // Every row is forced to white text. A failure is only printed, and the method
                    // returns whatever view was obtained, possibly null.
                    view = super.getView(position, convertView, parent);

                    TextView text = view.findViewById(android.R.id.text1);
                    text.setTextColor(Color.WHITE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return view;
            }

        };
        listSource.setAdapter(sourceAdapter);

        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = s.toString().trim();
                    // Applies the adapter's built-in filter first; the manual match below then
                    // replaces the adapter whenever it finds anything.
                    sourceAdapter.getFilter().filter(text);
                    sourceAdapter.notifyDataSetChanged();
                    Vector<String> listsearch = new Vector<>();

                    // Uses its own case-insensitive substring match over the full datasetvalues,
                    // so typing "ab" keeps a name such as "xAbc".
                    for (int i = 0; i < datasetvalues.length; i++) {
                        if (datasetvalues[i].toLowerCase().contains(text.toLowerCase())) {
                            listsearch.add(datasetvalues[i]);
                        }
                    }
                    // When nothing matches, the adapter is not replaced and the list shows
                    // whatever the filter above left in the previous adapter.
                    if (listsearch.size() > 0) {
                        String[] valuesout = new String[listsearch.size()];
                        for (int i = 0; i < listsearch.size(); i++) {
                            valuesout[i] = listsearch.get(i).toString();
                        }

                        listSource = view.findViewById(R.id.lv_treeviewlist);
                        // A new adapter over the matches only replaces the old one. Later source
                        // drops read sourceAdapter.getItem, so their positions index into this
                        // filtered array.
                        sourceAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, valuesout) {
                            @Override
                            public View getView(int position, View convertView,
                                                ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView text = (TextView) view
                                        .findViewById(android.R.id.text1);
                                text.setTextColor(Color.WHITE);
                                return view;
                            }

                        };
                        listSource.setAdapter(sourceAdapter);
                    }
                    sourceAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e("CCDT :: ", "Exception -->" + e);
                }
            }


        });

        btnGetClear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on Clear removes every entry at once after confirmation; with
                // nothing in the list it only shows a toast.
                if (droppedList.size() > 0) {
                    AlertDialog.Builder delall = new AlertDialog.Builder(getActivity());
                    delall.setTitle(R.string.alert_delete_all_title);
                    delall.setMessage(R.string.alert_delete_all_msg);
                    delall.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }

                    });

                    delall.setPositiveButton("Clear All", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stops the subscription, then empties both the shown list and the
                            // stored names, so setDragAndDrop has nothing to restore when the view
                            // is rebuilt.
                            AppUtility.sendUnsubscribeRequest();
                            droppedList.clear();
                            droppedAdapter.notifyDataSetChanged();
                            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
                        }
                    });

                    delall.show();
                } else {
                    AppUtility.showToastAtCenter(R.string.no_items_to_delete, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                return true;
            }
        });
    }

    private void setDragAndDrop() {

        listTarget.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks this as a drag out of the target list, which ACTION_DROP treats as a
                // removal only when isClearAdded is set.
                swipeleft = true;

                // The search box stays hidden during the drag and is shown again on
                // ACTION_DRAG_ENDED.
                txt_search.setVisibility(View.INVISIBLE);
                destIndex = position;
                // DRAG Data
                ClipData.Item item = new ClipData.Item(droppedList.get(position));
                ClipData dragData = null;
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The plain-text MIME type is what ACTION_DRAG_STARTED checks before accepting the
                // drag.
                dragData = new ClipData((CharSequence) view.getTag(),
                        clipDescription, item);

                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                view.startDrag(dragData, myShadow, droppedList.get(position), 0);
                return true;
            }
        });

        Gson gson = new Gson();

        String jsonText = PrefManager.getCustomConfigParams("CustomConfigParam", CCDTDiagApp.getAppContext());

        Type type = new TypeToken<List<String>>() {
        }.getType();

        // Gson returns null for a missing or empty preference, which skips the restore; the second
        // call parses again to obtain the typed list.
        if (gson.fromJson(jsonText, type) != null) {
            ArrayList<String> myList = gson.fromJson(jsonText, type);
            // Stored entries may still carry values, so setStoredParams reduces them to names and
            // the cleaned list is written back in place of the old one.
            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
            setStoredParams(myList);
            PrefManager.setCustomConfigParams("CustomConfigParam", new ArrayList<>(droppedList), CCDTDiagApp.getAppContext());
        }

        droppedAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, droppedList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(Color.WHITE);
                // For an entry such as "Ab:\n12" (length 6, ":" at index 2), the value part from 2
                // to 6 is aligned opposite, SetLineOverlap(true) covers 1 to 4, and
                // SetLineOverlap(false) covers 5 to 6.
                if (!text.getText().toString().matches("") && text.getText().toString().contains(":")) {
                    int len = text.getText().length();
                    SpannableString span = new SpannableString(text.getText());

                    // Equals the index of the first ":".
                    int startOffSet = text.getText().toString().substring(0, text.getText().toString().indexOf(":")).length();
                    span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), startOffSet, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new SetLineOverlap(true), 1, len - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new SetLineOverlap(false), len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setText(span);
                }
                return view;
            }
        };
        // All four views share one listener; ACTION_DROP accepts or ignores a drop by the id of
        // the view that received it.
        listTarget.setOnDragListener(myDragEventListener);
        layoutleft.setOnDragListener(myDragEventListener);
        listSource.setOnDragListener(myDragEventListener);
        targetLayout.setOnDragListener(myDragEventListener);
        listTarget.setAdapter(droppedAdapter);
    }


    private void getValuesForSelectedParams() {
        CCDTDiagApp.hideKeyboard(getActivity());
        // Leaves removal mode, so a confirmed clear no longer allows drags out once Get is pressed
        // or the fragment resumes.
        isClearAdded = false;

        if (droppedList.size() > 0) {
            // Maps the chosen names to register entries through AppUtility. The result is stored
            // under "CustomConfigId", the same string used as the request key and as the broadcast
            // action the receiver listens for.
            ArrayList<Object> droppedListTostore = AppUtility.getRegisterValueUsingParamName(getActivity(), droppedList);
            PrefManager.setConfigParams("CustomConfigId", droppedListTostore, CCDTDiagApp.getAppContext());

            if (droppedListTostore.size() > 0) {
                /**
                 * Eight or more registers are requested at twice the periodicity
                 */
                if (droppedListTostore.size() < 8) {
                    // For example, 7 registers use AppConstant.PERIODICITY and 8 use twice that.
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CustomConfigId", AppConstant.PERIODICITY);
                } else {
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CustomConfigId", AppConstant.PERIODICITY * 2);
                }
                // Sent only after the request parameters above are set, and only when at least one
                // register was found.
                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
            }
        }
    }

    /***
     * Onclick operations for Custom config
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgbtnClear:
                CCDTDiagApp.hideKeyboard(getActivity());
                if (droppedList.size() > 0) {
                    AlertDialog.Builder deletealt = new AlertDialog.Builder(getActivity());
                    deletealt.setTitle(R.string.alert_clear_drag_title);
                    deletealt.setMessage(R.string.alert_clear_drag_msg);
                    // With OK as the only button and cancelling turned off, the dialog closes only
                    // when the user confirms.
                    deletealt.setCancelable(false);
                    deletealt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming stops the subscription and switches on removal mode; the
                            // entries stay in the list until they are dragged out.
                            AppUtility.sendUnsubscribeRequest();
                            isClearAdded = true;
                        }
                    });
                    deletealt.show();
                } else {
                    AppUtility.showToastAtCenter(R.string.no_items_to_delete, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                break;

            case R.id.imgbtnGet:
                // Re-subscribes to the current list and leaves removal mode.
                getValuesForSelectedParams();
                break;

            default:
                break;
        }
    }


    /**
     * Starts dragging a parameter from the source list
     */
    AdapterView.OnItemLongClickListener listSourceItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View view, int position, long id) {
            txt_search.setVisibility(View.INVISIBLE);
            // Marks this as a drag from the source list, which ACTION_DROP treats as an add.
            swipeleft = false;
            sourceindex = position;
            // DRAG Data
            ClipData.Item item = new ClipData.Item(datasetvalues[position]);
            ClipData dragData = null;
            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            dragData = new ClipData((CharSequence) view.getTag(), clipDescription, item);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
            view.startDrag(dragData, myShadow, datasetvalues[position], 0);
            return true;
        }
    };

    /**
     * Handles drag and drop between the source and target lists
     */
    protected class MyDragEventListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Handles each of the expected events
            switch (event.getAction()) {

                //signal for the start of a drag and drop operation.
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false here means this view gets no further events for the current
                    // drag, so only plain-text drags are tracked.
                    if (event.getClipDescription().hasMimeType(
                            ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        return true;
                    }
                    return false;

                //the drag point has entered the bounding box of the View
                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;

                //the user has moved the drag shadow outside the bounding box of the View
                case DragEvent.ACTION_DRAG_EXITED:
                    return true;

                //drag shadow is over a valid drop target
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                //drag and drop operation has concluded.
                case DragEvent.ACTION_DRAG_ENDED:
                    // Every view that accepted the drag receives this event, and together they
                    // restore the search box that was hidden at drag start.
                    listSource.setVisibility(View.VISIBLE);
                    txt_search.setVisibility(View.VISIBLE);
                    return true;

                //drop the data into the layout
                case DragEvent.ACTION_DROP:
                    // Each drop stops the current subscription, whichever view receives it and
                    // whether or not the list changes; the Get button or the next resume restarts
                    // it.
                    AppUtility.sendUnsubscribeRequest();

                    // Removal needs both a drag from the target list and a confirmed clear. Only a
                    // drag from the source list is handled as an add of the item at sourceindex.
                    if (swipeleft && isClearAdded) {
                        // A removal counts only when the drop lands on the left side, meaning the
                        // source list or its layout.
                        if (v.getId() == R.id.lv_treeviewlist || v.getId() == R.id.layoutleft) {
                            // Looks up the entry at the position saved on long press and removes
                            // the first equal string from the list.
                            droppedItem = droppedAdapter.getItem(destIndex);
                            droppedList.remove(droppedItem);
                            droppedAdapter.notifyDataSetChanged();

                            // Replaces the stored names with the shortened list so the removal
                            // survives a rebuild.
                            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
                            PrefManager.setCustomConfigParams("CustomConfigParam", new ArrayList<>(droppedList), CCDTDiagApp.getAppContext());

                        }
                    } else if (!swipeleft) {
                        // An add counts only when the drop lands on the target list or its layout.
                        if (v.getId() == R.id.targetlist || v.getId() == R.id.targetlayout) {
                            droppedItem = sourceAdapter.getItem(sourceindex);
                            boolean diff = true;

                            // Compares the dropped name with each entry cut at its first ":". For
                            // example, "Ab:\n12" becomes "Ab", so dropping "Ab" again is ignored,
                            // and the same holds for a bare "Ab".
                            for (int i = 0; i < droppedList.size(); i++) {
                                String droppedItemSubParam = droppedList.get(i);
                                if (droppedList.get(i).contains(":")) {
                                    droppedItemSubParam = droppedItemSubParam.substring(0, droppedItemSubParam.indexOf(":"));
                                }
                                if (droppedItemSubParam.equals(droppedItem)) {
                                    diff = false;
                                    break;
                                }
                            }

                            if (diff) {
                                droppedList.add(droppedItem);
                                droppedAdapter.notifyDataSetChanged();

                                PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
                                PrefManager.setCustomConfigParams("CustomConfigParam", new ArrayList<>(droppedList), CCDTDiagApp.getAppContext());
                            }
                        }

                    }
                    // Returns true for every drop, whether or not it was accepted.
                    return true;

                // An unknown action type was received.
                default:
                    break;
            }
            // Unknown actions return false.
            return false;
        }
    }


    private BroadcastReceiver mCustomConfigMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CustomConfigId")) {
                // The response travels as the "responseBytes" string extra, and a missing extra is
                // ignored.
                String message = intent.getStringExtra("responseBytes");
                if (message != null) {
                    updateCustomConfigData(message);
                }
            } else if (intent.getAction().equals("ResponseFailure")) {
                // After a failure, left scrolling is re-enabled only when SubHome reports its
                // buttons as not clickable.
                if (!((SubHome) getActivity()).checkForClickableOfButtons()) {
                    ((SubHome) getActivity()).leftScrollEnable();
                }
            }
        }
    };


    /**
     * Displays Parameter values based on response
     * @param message
     */
    private void updateCustomConfigData(String message) {
        Gson gson = new Gson();
        if (message != null && message != "") {
            try {
                // Clearing the adapter empties droppedList, which backs it. The names are
                // therefore replaced by the response lines, in the order the response keys are
                // iterated.
                droppedAdapter.clear();
                JsonElement responseElement = gson.fromJson(message, JsonElement.class);
                if (responseElement != null && !responseElement.isJsonNull()) {
                    JsonObject responseObject = responseElement.getAsJsonObject();
                    if (responseObject != null && !responseObject.isJsonNull()) {
                        // A response without "Parameters" throws here; the outer catch prints it
                        // and the list stays empty.
                        String parametersJson = responseObject.get("Parameters").toString();
                        JSONObject customconfigParam = new JSONObject(parametersJson);
                        Iterator<String> keys = customconfigParam.keys();
                        // Carried across loop passes: the days key sets it and the milliseconds
                        // key uses it, so the date appears only if the days key comes first.
                        String date = "";

                        while (keys.hasNext()) {
                            String key = keys.next();
                            String display_name = customconfigParam.getJSONObject(key).getString("Display");

                            // Turns four known storage codes into readable labels; any other value
                            // is shown unchanged.
                            if (key.equals("Vehicle Energy storage")) {
                                if (display_name.equals("LG-E54-LI")) {
                                    display_name = "LG Gen1 Lithium";
                                } else if (display_name.equals("LG-N2-LI")) {
                                    display_name = "LG Gen2 Lithium";
                                } else if (display_name.equals("FLA")) {
                                    display_name = "AC FLA";
                                } else if (display_name.equals("Vanguard")) {
                                    display_name = "Vanguard Lithium";
                                }
                            }

                            // The days key adds no line of its own and only prepares date.
                            if (key.equals("Vehicle Time Days")) {
                                try {
                                    String daysText = display_name.substring(0, display_name.indexOf("."));
                                    // Takes the part before "." as whole days counted from
                                    // 1984:01:01. For example, "3.0" gives 1984:01:04, while "0.0"
                                    // leaves date empty.
                                    if (Integer.valueOf(daysText) != 0) {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd");
                                        Date dateFrom = new SimpleDateFormat("yyyy:MM:dd").parse("1984:01:01");
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(dateFrom);
                                        calendar.add(Calendar.DATE, Integer.valueOf(daysText));
                                        date = dateFormat.format(calendar.getTime());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else if (key.equals("Vehicle Time ms")) {
                                try {
                                    String millisText = display_name.substring(0, display_name.indexOf("."));
                                    // For example, "3723000.0" ms with date 1984:01:04 gives
                                    // "Vehicle Time:\n1984:01:04:01:02:03 UTC". Hours are not
                                    // wrapped at 24.
                                    if (Long.parseLong(millisText) != 0 && !date.isEmpty()) {
                                        long mSecond = Long.parseLong(millisText);
                                        String vehicleTime = date + ":" + String.format("%02d:%02d:%02d",
                                                TimeUnit.MILLISECONDS.toHours(mSecond),
                                                TimeUnit.MILLISECONDS.toMinutes(mSecond) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mSecond)),
                                                TimeUnit.MILLISECONDS.toSeconds(mSecond) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mSecond)));
                                        droppedList.add("Vehicle Time:\n" + vehicleTime + " UTC");
                                    } else {
                                        // Zero milliseconds with a known date shows midnight;
                                        // without a date only the label is shown.
                                        if (!date.isEmpty()) {
                                            droppedList.add("Vehicle Time:\n" + date + ":00:00:00 UTC");
                                        } else {
                                            droppedList.add("Vehicle Time:\n");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any failure still adds an empty Vehicle Time line, so the
                                    // entry does not disappear from the list.
                                    droppedList.add("Vehicle Time:\n");
                                }

                            } else {
                                // Every other key becomes "key:\nvalue", the format the target
                                // adapter and the duplicate check split on ":".
                                String droppedItem = key + ":" + "\n" + display_name;
                                droppedList.add(droppedItem);
                            }
                        }
                    }
                }
                // The adapter is notified once, after all lines have been added.
                droppedAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets List of parameters in the right screen
     * @param myDataList
     */
    private void setStoredParams(ArrayList<String> myDataList) {
        // The fragment, and so droppedList, can outlive its view; the stored names replace it.
        droppedList.clear();
        for (int i = 0; i < myDataList.size(); i++) {
            String droppedItem = myDataList.get(i);
            // Names ending in "Timeout:" keep their colon: "X Timeout:" becomes "X Timeout", has
            // no ":" to cut, and then becomes "X Timeout:" again. A line such as "Ab:\n12" becomes
            // "Ab", and "Vehicle Time:\n..." becomes "Vehicle Time".
            if (droppedItem.contains("Timeout:")) {
                droppedItem = droppedItem.replace("Timeout:", "Timeout");
            }
            if (droppedItem.contains(":")) {
                droppedItem = droppedItem.substring(0, droppedItem.indexOf(":"));
            }
            if (droppedItem.contains("Timeout")) {
                droppedItem = droppedItem.replace("Timeout", "Timeout:");
            }
            droppedList.add(droppedItem);
        }
    }
}
