/*
 * Plots live parameter values as time-based line series, and also lets the user pick up to five
 * parameters, save and share a JPEG snapshot, log plotted values to a file, and replay saved log
 * files. While the fragment is resumed, a local broadcast receiver feeds each "LIVE_VIEW" batch to
 * addPoint. updateParams clears the graph and subscribes for the register list stored under
 * "GraphID". The series array is rebuilt lazily from that list on the next batch. The history
 * dialog built by getSelectedFile stops the live subscription and redraws the graph from a chosen
 * log through updateOffLineGraph.
 */
package com.cc.ccdtdiagapp.ui.graph;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.parser.GSONTool;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GraphFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "GraphFragment";
    private GraphView graphView;
    private Button btnAddParams, btnLive, btnHistory, btnSnapshot, btnLog;
    /**
     * One series per plotted parameter, in the same order as graphSeriesArr; null means the series
     * must be rebuilt from the current selection before the next batch is drawn.
     */
    private LineGraphSeries<DataPoint>[] lineGraphSeries;
    private AlertDialog dialog;
    private FloatingActionButton floatingActionButton, fabLog, fabSnap;
    /**
     * Whether the floating action menu is expanded; it holds the value returned by
     * Dialog.rotateFab, not just the requested state.
     */
    private boolean isRotate = false;
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    /**
     * False until the first live batch pins the left edge of the x window; the Live button resets
     * it so each live session starts a fresh window.
     */
    private boolean isAxisSet = false;
    private AlertDialog historyDialog;
    /**
     * X values are epoch milliseconds, so the axis labels show them as time of day.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * Name of the log file chosen in the history dialog; set to "" once it has been drawn, shared
     * or cancelled.
     */
    private String selectedOffLineGraphFileName;
    GraphLogger graphLog = new GraphLogger();
    /**
     * While true, every plotted batch is also written through graphLog as one text row.
     */
    boolean isLogging = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews wires the buttons, graph and dialogs, so it must run before any click or
        // broadcast can reach this fragment.
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        initViews(view);
        return view;
    }

    @Override

    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so batches are only plotted
        // while the fragment is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LIVE_VIEW");
        intentFilter.addAction("ResponseFailure");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mGraphMessageReceiver, intentFilter);
        // The stored value is a JSON list of register numbers; an empty string means nothing is
        // selected, so the live stream is unsubscribed instead of re-requested.
        String liveParamArrStr = PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext());
        if (liveParamArrStr.isEmpty()) {
            AppUtility.sendUnsubscribeRequest();
            ((SubHome) getActivity()).leftScrollEnable();
        } else updateParams();
        // Returning from the share screen can leave Snapshot highlighted, so the highlight moves
        // back to Live.
        if (btnSnapshot.isActivated()) {
            btnSnapshot.setActivated(false);
            btnLive.setActivated(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mGraphMessageReceiver);
    }

    @Override
    public void onClick(View view) {
        // Each tab case clears every highlight and then marks the tapped button, so the highlight
        // follows the last chosen mode.
        switch (view.getId()) {
            case R.id.btnAddParams:
                cleanAllButtonStates();
                view.setActivated(true);
                dialog.show();
                break;
            case R.id.btnLive:
                cleanAllButtonStates();
                view.setActivated(true);
                btnLog.setVisibility(View.VISIBLE);
                btnSnapshot.setVisibility(View.VISIBLE);
                btnAddParams.setVisibility(View.VISIBLE);
                btnLog.setClickable(true);
                btnSnapshot.setClickable(true);
                // With the flag cleared, the next live batch pins the window's left edge to the
                // current time, and updateParams resubscribes with the stored selection.
                isAxisSet = false;
                updateParams();
                break;
            case R.id.btnHistory:
                cleanAllButtonStates();
                view.setActivated(true);
                // History mode drops the live series, stops logging and hides the live-only
                // buttons before the file list is read.
                graphView.removeAllSeries();
                isLogging = false;
                btnLog.setClickable(false);
                btnLog.setVisibility(View.INVISIBLE);
                btnSnapshot.setClickable(false);
                btnSnapshot.setVisibility(View.INVISIBLE);
                btnAddParams.setVisibility(View.INVISIBLE);
                getSelectedFile();
                // isFileExist and historyDialog are both set by getSelectedFile just above, so the
                // dialog is shown only when at least one log file was found.
                if (isFileExist) historyDialog.show();
                else {
                    AppUtility.showToastAtCenter(R.string.no_historic_file_to_select, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    btnLive.callOnClick();
                    btnLive.setActivated(true);
                }
                break;
            case R.id.btnSnapshot:
                if (!PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()).isEmpty()) {
                    cleanAllButtonStates();
                    view.setActivated(true);
                    // Taps within 1000 ms of the last accepted snapshot are ignored;
                    // elapsedRealtime keeps counting through wall-clock changes, so the gap cannot
                    // go negative.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                    mLastClickTime = SystemClock.elapsedRealtime();
                    snapshot();
                    btnSnapshot.setActivated(false);
                    // Clicking Live after the snapshot clears the graph and resubscribes, so
                    // plotting restarts with a fresh time window.
                    btnLive.callOnClick();
                } else {
                    AppUtility.showToastAtCenter(R.string.no_graph_details, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                break;

            case R.id.btnLog:
                if (!PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()).isEmpty()) {
                    cleanAllButtonStates();
                    view.setActivated(true);
                    // Each tap toggles logging; starting it opens a new file whose first row is
                    // the register list, so later value rows can be matched to parameters by
                    // position.
                    isLogging = !isLogging;
                    if (isLogging) {
                        // Live stays highlighted next to Log because points keep being plotted
                        // while they are logged.
                        btnLive.setActivated(true);
                        graphLog.CreateNewFile();
                        Type type = new TypeToken<List<Integer>>() {
                        }.getType();
                        Gson gson = new Gson();
                        ArrayList<Integer> arrayList = gson.fromJson(PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()), type);
                        graphLog.Log("\n" + arrayList);
                    } else {
                        btnLog.setActivated(false);
                        btnLive.setActivated(true);
                    }
                } else {
                    AppUtility.showToastAtCenter(R.string.no_graph_details, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    btnLog.setActivated(false);
                    btnLive.setActivated(true);
                }
                break;

            case R.id.fab_plus_graph:
                expandAndCollapseMenuIcon();
                break;
            case R.id.fab_log_graph:
                // Both buttons open the same file list; the last argument becomes the
                // "shared_from" argument that tells it which folder to list.
                loadFragment(new ShareFileFragment(), R.id.graphFragment, "Graph_list", true, "graph_log");
                break;
            case R.id.fab_snap_graph:
                loadFragment(new ShareFileFragment(), R.id.graphFragment, "Graph_list", true, "graph_snap");
                break;
        }
    }

    /**
     * Time of the last accepted snapshot tap in elapsedRealtime milliseconds; 0 lets the first tap
     * through.
     */
    private long mLastClickTime = 0;

    /**
     * Adds the fragment on top of containerId rather than replacing it, and with isBackstack the
     * Back key removes it again.
     */
    private void loadFragment(Fragment fragment, int containerId, String fragmentTag, boolean isBackstack, String ref) {
        Bundle args = new Bundle();
        args.putString("shared_from", ref);
        fragment.setArguments(args);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(containerId, fragment, fragmentTag);
        transaction.hide(new ContainerFragment());
        if (isBackstack) {
            transaction.addToBackStack(null);

        }

        transaction.commit();
    }

    private void initFabButtons(View view) {
        try {
            floatingActionButton = view.findViewById(R.id.fab_plus_graph);
            floatingActionButton.setOnClickListener(this);
            fabLog = view.findViewById(R.id.fab_log_graph);
            fabLog.setOnClickListener(this);
            fabSnap = view.findViewById(R.id.fab_snap_graph);
            fabSnap.setOnClickListener(this);
            Dialog.init(fabLog);
            Dialog.init(fabSnap);
            if (isRotate) expandAndCollapseMenuIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void expandAndCollapseMenuIcon() {
        // The sub-buttons are shown or hidden to match the state that rotateFab reports, which
        // keeps isRotate and the visible menu in step.
        isRotate = Dialog.rotateFab(floatingActionButton, !isRotate);
        if (isRotate) {
            Dialog.showIn(fabSnap);
            Dialog.showIn(fabLog);
        } else {
            Dialog.showOut(fabSnap);
            Dialog.showOut(fabLog);
        }
    }

    /**
     * Callers clear all five highlights first and then activate their own button or buttons.
     */
    private void cleanAllButtonStates() {
        btnLive.setActivated(false);
        btnAddParams.setActivated(false);
        btnLog.setActivated(false);
        btnSnapshot.setActivated(false);
        btnHistory.setActivated(false);
    }

    /**
     * The buttons are assigned before initiateDialog runs, because the dialog's listeners reset
     * btnAddParams and btnLive.
     */
    private void initViews(View view) {
        graphView = view.findViewById(R.id.graph);
        btnLive = view.findViewById(R.id.btnLive);
        btnLive.setActivated(true);
        btnAddParams = view.findViewById(R.id.btnAddParams);
        btnLog = view.findViewById(R.id.btnLog);
        btnSnapshot = view.findViewById(R.id.btnSnapshot);
        btnHistory = view.findViewById(R.id.btnHistory);
        btnLive.setOnClickListener(this);
        btnLive.startAnimation(buttonClick);
        btnAddParams.setOnClickListener(this);
        btnAddParams.startAnimation(buttonClick);
        btnLog.setOnClickListener(this);
        btnLog.startAnimation(buttonClick);
        btnSnapshot.setOnClickListener(this);
        btnSnapshot.startAnimation(buttonClick);
        btnHistory.setOnClickListener(this);
        btnHistory.startAnimation(buttonClick);
        tfLight = Typeface.createFromAsset(CCDTDiagApp.getAppContext().getAssets(), "OpenSans-Light.ttf");
        initGraph();
        initiateDialog();
        initFabButtons(view);
    }

    ArrayList ConfigModels;
    ArrayList<String> graphSeriesArr;
    private GraphParamAdapter adapter;
    ListView listView;

    /**
     * X bounds are set manually so that setXAxisProps and setOfflineXAxisProps alone decide the
     * visible time window; the legend stays hidden until updateLatestSeries creates series.
     */
    private void initGraph() {
        GridLabelRenderer mGrid = graphView.getGridLabelRenderer();
        LegendRenderer legendRenderer = graphView.getLegendRenderer();
        legendRenderer.setAlign(LegendRenderer.LegendAlign.TOP);
        legendRenderer.setVisible(false);
        Viewport viewport = graphView.getViewport();
        viewport.setScalable(true); // enables horizontal zooming and scrolling
        viewport.setScrollable(true); // enables horizontal scrolling
        viewport.setXAxisBoundsManual(true);
        mGrid.setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    // The fractional part of the x value is dropped, so a value of 1500.7 is
                    // formatted as the instant 1500 ms.
                    Double dVal = new Double(value);
                    long timestamp = dVal.longValue();
                    return mFormat.format(timestamp);
                } else {
                    return super.formatLabel(value, false);
                }
            }
        });
    }

    /**
     * Series i takes colors[i], and the five colors repeat, so series 0 and 5 share a color;
     * selections made through the dialog are capped at five, so those series all get distinct
     * colors.
     */
    private final int[] colors = {Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104), Color.rgb(255, 0, 255), Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104), Color.rgb(255, 0, 255), Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104), Color.rgb(255, 0, 255), Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104), Color.rgb(255, 0, 255), Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104), Color.rgb(255, 0, 255), Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104), Color.rgb(255, 0, 255),};

    /**
     * Parses the "GraphID" preference, for example "[3,7]" into [3, 7]; Gson returns null when the
     * preference is an empty string.
     */
    private ArrayList<Integer> getLiveParamStrArr() {
        Type type = new TypeToken<List<Integer>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()), type);
    }

    /**
     * Names come from mapping register numbers through AppUtility, and each series takes its name
     * as its title; addPoint later finds each series' value by that title.
     */
    private void updateLatestSeries(ArrayList<Integer> paramIDStrArr) {
        try {
            graphSeriesArr = AppUtility.getParamNameUsingRegisterValue(paramIDStrArr);
            // With no names, lineGraphSeries is left as it was, so after updateParams it stays
            // null and the next batch tries again; an exception partway through leaves only some
            // series added.
            if (graphSeriesArr != null && graphSeriesArr.size() > 0) {
                LegendRenderer legendRenderer = graphView.getLegendRenderer();
                legendRenderer.setVisible(true);
                legendRenderer.setPadding(20);
                lineGraphSeries = new LineGraphSeries[graphSeriesArr.size()];
                for (int i = 0; i < graphSeriesArr.size(); i++) {
                    lineGraphSeries[i] = new LineGraphSeries<>();
                    lineGraphSeries[i].setTitle(graphSeriesArr.get(i).toString());
                    lineGraphSeries[i].setColor(colors[i]);
                    lineGraphSeries[i].setDrawDataPoints(true);
                    lineGraphSeries[i].setDataPointsRadius(5f);
                    lineGraphSeries[i].setThickness(1);
                    graphView.addSeries(lineGraphSeries[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The left edge is fixed once per live session, while the right edge moves to the current time
     * on every batch, so the window grows. For example, a session started at t and a batch 10 s
     * later give [t, t + 10000].
     */
    private void setXAxisProps() {
        if (!isAxisSet) {
            isAxisSet = true;
            graphView.getViewport().setMinX(System.currentTimeMillis());
        }
        long milli = System.currentTimeMillis();
        Timestamp ts = new Timestamp(milli);
        Calendar calendar = Calendar.getInstance();
        // The Timestamp and Calendar round trip returns the same millisecond value as milli.
        calendar.setTimeInMillis(ts.getTime());
        graphView.getViewport().setMaxX(calendar.getTime().getTime());
    }

    /**
     * A replayed log is shown from its first to its last row's timestamp; isAxisSet ends up true,
     * and Live clears it again before the next live session.
     */
    private void setOfflineXAxisProps(double minX, double maxX) {
        isAxisSet = false;
        isAxisSet = true;
        graphView.getViewport().setMinX(minX);
        Timestamp ts = new Timestamp(((long) maxX));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts.getTime());
        graphView.getViewport().setMaxX(calendar.getTime().getTime());
    }

    private void addPoint(HashMap<String, GraphDataObject> graphDataObjectHashMap) {
        // The series are null right after updateParams, so the first batch after a new
        // subscription builds them from the stored selection.
        if (lineGraphSeries == null) {
            updateLatestSeries(getLiveParamStrArr());
        }
        // A batch is drawn only when it has exactly one entry per series, under the series' names.
        // A batch built for a different parameter selection than the current series is dropped
        // whole, not partly plotted.
        if (lineGraphSeries != null && graphDataObjectHashMap != null && graphDataObjectHashMap.size() == lineGraphSeries.length && graphDataObjectHashMap.keySet().containsAll(graphSeriesArr)) {
            setXAxisProps();
            // One log row is the leading newline, each rounded value followed by a space, then the
            // timestamp in braces; values 2.5 and 7.0 at 1000 give "2.5 7.0  {1000}".
            if (isLogging) graphLog.Log("\n");
            // Every value in a batch is plotted at the timestamp of the first key in the map's
            // key-set order. Series i receives the value keyed by its own title (the parameter
            // name), so the series order never depends on how the map iterates.
            double timeStamp = Long.parseLong(graphDataObjectHashMap.get(graphDataObjectHashMap.keySet().toArray()[0].toString()).getObjTimeStamp());
            for (int i = 0; i < graphDataObjectHashMap.size(); i++) {
                // The value is rounded to two decimals: 3.14159 becomes 314.159, then 314, then
                // 3.14.
                double yAxis = Math.round(graphDataObjectHashMap.get(lineGraphSeries[i].getTitle()).getGraphValues() * 100.0) / 100.0d;
                // With scrollToEnd false the viewport is not moved here, and once a series holds
                // 300 points GraphView drops the oldest as new ones arrive.
                lineGraphSeries[i].appendData(new DataPoint(timeStamp, yAxis), false, 300);
                if (isLogging) graphLog.Log(yAxis + " ");
                graphView.invalidate();
            }
            if (isLogging) graphLog.Log(" {" + String.format("%.0f", timeStamp) + "}");
        }
    }

    /**
     * The bitmap is shared only when saveImage returns a non-empty name, that is, when the file
     * was written.
     */
    private void snapshot() {
        Bitmap bitmap = graphView.takeSnapshot();
        String imageName = saveImage(bitmap);
        if (!imageName.isEmpty()) send(imageName);
    }

    private String saveImage(Bitmap finalBitmap) {
        // The name holds the time to the second, as two-digit day, month, year, hour, minute and
        // second joined by underscores, so snapshots taken in the same second share one file name.
        String name = String.format("CCDT_Graph_%s.jpg", new SimpleDateFormat("dd_MM_yy_HH_mm_ss").format(new Date(System.currentTimeMillis())));
        try {
            File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/snapshots/");
            file.mkdirs();
            File output = new File(file, name);
            // An older file with the same name is deleted first, so a later snapshot in the same
            // second replaces it.
            if (output.exists()) {
                output.delete();
            }
            try (FileOutputStream out = new FileOutputStream(output)) {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
            Toast.makeText(CCDTDiagApp.getAppContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(CCDTDiagApp.getAppContext(), "Save UnSuccessful", Toast.LENGTH_SHORT).show();
            // An empty name is the failure signal that snapshot checks before sharing.
            name = "";
        }
        return name;
    }

    public void send(String imageName) {
        try {
            // The path is rebuilt from the same folder saveImage writes to, so imageName must be a
            // bare file name from that folder.
            File folder = new File(CCDTDiagApp.getAppContext().getFilesDir().toString(), "/graph/snapshots/");
            File file = new File(folder.getPath() + "/" + imageName);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The text after the last dot, "jpg" for every snapshot, selects the MIME type passed
            // to the share intent.
            String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            String type = mime.getMimeTypeFromExtension(ext);
            InternetUtility.callShareIntent(requireActivity(), file, type);
        } catch (Exception e) {
            Toast.makeText(CCDTDiagApp.getAppContext(), "Share UnSuccessful", Toast.LENGTH_SHORT).show();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Both actions re-enable left scrolling on the host activity when it reports its buttons as
     * not clickable; only "LIVE_VIEW" carries data.
     */
    private final BroadcastReceiver mGraphMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "LIVE_VIEW":
                    // The extra holds a map from parameter name to its latest reading; addPoint
                    // ignores a null map or a map whose names do not match the current series.
                    HashMap<String, GraphDataObject> graphDataObjectHashMap = (HashMap<String, GraphDataObject>) intent.getSerializableExtra("responseBytes");
                    addPoint(graphDataObjectHashMap);
                    // The host activity must be a SubHome, because both cases cast to it.
                    if (!((SubHome) getActivity()).checkForClickableOfButtons()) {
                        ((SubHome) getActivity()).leftScrollEnable();
                    }
                    break;
                case "ResponseFailure":
                    if (!((SubHome) getActivity()).checkForClickableOfButtons()) {
                        ((SubHome) getActivity()).leftScrollEnable();
                    }
                    break;
            }
        }
    };

    /**
     * Builds the selectable parameter list: GSONTool turns the asset JSON into an object of
     * parameter name to {Register, Type}, and a name is kept when its register is in AppConstant's
     * "GraphID" list and its type is uint, float or sint. Entries are appended to ConfigModels,
     * which must already exist.
     */
    public void GroupTypes(String json, String StrRootName, String strGroupID, String strGroupName) {
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String jsonData = null;
            jsonData = FileWrite.loadJSONFromAssetCommon(json);
            ArrayList<Object> paramIDStrArr = AppConstant.hmParameterID.get("GraphID");
            if (jsonData != null) {
                JsonObject jsonObject = new JsonObject();
                JsonParser jsonParser = new JsonParser();
                jsonObject = (JsonObject) jsonParser.parse(jsonData);
                if (!jsonObject.isJsonNull()) {
                    String beautifyJSONData = gson.toJson(GSONTool.Parse(jsonObject, StrRootName, strGroupID, strGroupName));
                    if (beautifyJSONData != null) {
                        JsonElement el = jsonParser.parse(beautifyJSONData);
                        if (!el.isJsonNull()) {
                            JsonObject object = el.getAsJsonObject();
                            if (!object.isJsonNull()) {
                                Set<Map.Entry<String, JsonElement>> set = object.entrySet();
                                boolean isLiveFound = false;
                                for (Map.Entry<String, JsonElement> entry : set) {
                                    String paramName = entry.getKey();
                                    JsonElement value = entry.getValue();
                                    int regVal = value.getAsJsonObject().get("Register").getAsInt();
                                    // The inner loop stops at the first matching register, so
                                    // isLiveFound ends true on any match; with an empty register
                                    // list it keeps its initial false and nothing is added.
                                    for (int j = 0; j < paramIDStrArr.size(); j++) {
                                        if (Integer.parseInt(paramIDStrArr.get(j).toString()) == regVal) {
                                            isLiveFound = true;
                                            break;
                                        } else isLiveFound = false;
                                    }
                                    if (isLiveFound) {
                                        // The type strings are distinct, so at most one of the
                                        // three branches adds a given parameter, and each adds it
                                        // unchecked.
                                        if (value.getAsJsonObject().get("Type").getAsString().equals("uint")) {
                                            ConfigModels.add(new GraphParamModel(paramName, false));
                                        }
                                        if (value.getAsJsonObject().get("Type").getAsString().equals("float")) {
                                            ConfigModels.add(new GraphParamModel(paramName, false));
                                        }
                                        if (value.getAsJsonObject().get("Type").getAsString().equals("sint")) {
                                            ConfigModels.add(new GraphParamModel(paramName, false));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // An exception stops the scan, but the parameters already added stay in the list.
            exp.printStackTrace();
        }
    }

    /**
     * The popup cannot be cancelled by Back or by an outside tap, so one of its two buttons must
     * close it; its list is filled once by GroupTypes when the view is created.
     */
    public void initiateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.configpopup, null);
        alert.setView(popupView);
        dialog = alert.create();  //create alert dialog
        dialog.setCancelable(false);
        ConfigModels = new ArrayList();
        GroupTypes("CCDT_SubscribeData.json", "CCDT", "DataID", "subscribedata");
        adapter = new GraphParamAdapter(ConfigModels, getActivity());
        listView = popupView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        Button select = popupView.findViewById(R.id.button);
        Button cancel = popupView.findViewById(R.id.select_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the checked items means the next opening of the dialog starts with
                // nothing selected.
                adapter.getCheckedItems().clear();
                dialog.dismiss();
                btnAddParams.setActivated(false);
                btnLive.setActivated(true);
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selectedPIDArrStr = adapter.getCheckedItems();
                // Zero selections and more than five each show a toast and leave the dialog open;
                // only one to five selections are stored.
                if (selectedPIDArrStr.size() > 0) {
                    if (selectedPIDArrStr.size() > 5) {
                        AppUtility.showToastAtCenter(R.string.max_allowed, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else {
                        // The stored register list is read back as JSON integers by
                        // getLiveParamStrArr, onResume and the Log and Snapshot buttons.
                        PrefManager.setConfigParams("GraphID", AppUtility.getRegisterValueUsingParamName(getActivity(), selectedPIDArrStr), CCDTDiagApp.getAppContext());
                        // A log file's rows must match the register list in its header, so a new
                        // selection while logging goes on in a new file with the new list.
                        if (isLogging) {
                            graphLog.CreateNewFile();
                            graphLog.Log("\n" + getLiveParamStrArr());
                        }
                        adapter.getCheckedItems().clear();
                        dialog.dismiss();
                        btnAddParams.setActivated(false);
                        btnLive.setActivated(true);
                        // Clicking Live clears the old series and subscribes with the new list, so
                        // the next batch builds series for the new selection.
                        btnLive.callOnClick();
                    }
                } else {
                    AppUtility.showToastAtCenter(R.string.select_atleast_one, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            }
        });
    }

    private void updateParams() {
        // Nulling the series makes addPoint rebuild them from the selection just stored, so stale
        // series never receive values keyed by new names.
        graphView.removeAllSeries();
        lineGraphSeries = null;
        RequestParams requestParams = RequestParams.getRequestParams(CCDTDiagApp.getAppContext());
        requestParams.setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "GraphID", AppConstant.PERIODICITY);
        AppUtility.sendRequestToService(getContext());
    }

    /**
     * Replays a log chosen in the history dialog; GraphDataManager supplies "paramsId" with the
     * header's registers and "dataMap" with one entry per row, keyed by timestamp text.
     */
    private void updateOffLineGraph() {
        if (!selectedOffLineGraphFileName.isEmpty()) {
            lineGraphSeries = null;
            HashMap<String, Object> hashMap = GraphDataManager.prepareHashMapForOfflineGraphViewData(selectedOffLineGraphFileName);
            // Logging is stopped so replayed points are never written back into a log.
            isLogging = false;
            if (hashMap != null) {
                Map<String, ArrayList<Float>> data = (LinkedHashMap<String, ArrayList<Float>>) hashMap.get("dataMap");
                ArrayList<Integer> paramIDStrArr = (ArrayList<Integer>) hashMap.get("paramsId");
                updateLatestSeries(paramIDStrArr);
                if (data.size() > 0) {
                    // The first and last keys in the map's iteration order set the window, so the
                    // rows must be kept in file order; with 100 to 900 as first and last keys, the
                    // window is [100, 900].
                    setOfflineXAxisProps(Long.parseLong(data.keySet().toArray()[0].toString()), Long.parseLong(data.keySet().toArray()[data.size() - 1].toString()));
                    for (Map.Entry<String, ArrayList<Float>> entrySet : data.entrySet()) {
                        ArrayList<Float> arrayFloat = entrySet.getValue();
                        for (int liveParamID_Count = 0; liveParamID_Count < lineGraphSeries.length; liveParamID_Count++) {
                            // Value k of each row goes to series k, so each row must hold at least
                            // one value for every series built from the header.
                            lineGraphSeries[liveParamID_Count].appendData(new DataPoint(Long.parseLong(entrySet.getKey().toString()), arrayFloat.get(liveParamID_Count)), false, 300);
                            graphView.invalidate();
                        }
                    }
                }
            }
            // Clearing the name makes a repeated call do nothing until another file is picked.
            selectedOffLineGraphFileName = "";
        }
    }

    /**
     * Set by getSelectedFile; the History button shows historyDialog only while this is true.
     */
    private boolean isFileExist = false;

    /**
     * Builds the history dialog without showing it; the ".log" filter only decides whether any
     * dialog is built, and the listed names come from every regular file in the folder.
     */
    private void getSelectedFile() {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        };
        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/");
        File[] files = file.listFiles(filter);
        final ArrayList<String> arrayList = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File inFile : file.listFiles()) {
                if (inFile.isFile()) {
                    arrayList.add(inFile.getName());
                }
            }
            final String[] fileNames = arrayList.toArray(new String[arrayList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alert_graph_offline_files);
            // The pre-selected row matches index 0, so pressing Done without tapping opens the
            // first file.
            selectedOffLineGraphFileName = fileNames[0];
            builder.setSingleChoiceItems(fileNames, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int pos) {
                    selectedOffLineGraphFileName = fileNames[pos];
                }
            });
            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The live subscription is dropped before drawing, so the replayed series are
                    // not mixed with new live batches.
                    AppUtility.sendUnsubscribeRequest();
                    dialogInterface.dismiss();
                    updateOffLineGraph();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    selectedOffLineGraphFileName = "";
                    dialogInterface.dismiss();
                    // Cancelling returns to live mode, which resubscribes with the stored
                    // selection.
                    btnLive.callOnClick();
                    btnLive.setActivated(true);
                }
            });
            builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The chosen log is shared as plain text, and the fragment then returns to
                    // live mode.
                    File path = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/" + selectedOffLineGraphFileName);
                    InternetUtility.callShareIntent(requireActivity(), path, "text/plain");
                    selectedOffLineGraphFileName = "";
                    dialogInterface.dismiss();
                    btnLive.callOnClick();
                    btnLive.setActivated(true);
                }
            });
            historyDialog = builder.create();
            // Outside taps do not close the dialog, so one of its three buttons always ends it and
            // restores a mode.
            historyDialog.setCanceledOnTouchOutside(false);
            isFileExist = true;
        } else isFileExist = false;
    }

    /**
     * Loaded from the app's assets in initViews.
     */
    protected Typeface tfLight;
}
