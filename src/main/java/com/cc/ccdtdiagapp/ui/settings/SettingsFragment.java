/*
 * Shows one of four settings panels, all inflated from one layout and picked by the "title"
 * argument: units, time zone and engineering folder; high-speed lock and unlock; vehicle clock;
 * and finalizing the vehicle serial data. Writes to the vehicle go through createWriteRequest,
 * which saves a ResponseFor key in preferences and starts the app's intent service with parallel
 * lists of values and parameter names. Replies arrive as local broadcasts handled by
 * mSettingsMessageReceiver, which is registered in onResume and unregistered in onPause. onResume
 * also subscribes for current data when the Car Time or High Speed Enable panel is shown. Values
 * kept on the device live in preferences: the time zone and speed limits in the car-specific
 * store, the units through PrefManager, and the engineering folder URI in the default shared
 * preferences.
 */
package com.cc.ccdtdiagapp.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.upgrade.LoadUpgradeFiles;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DST;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * initView binds views only for the panel it shows, so the view fields of the other panels stay
 * null. Handlers that touch those fields run inside try/catch blocks, where a null-field exception
 * is caught and printed.
 */
public class SettingsFragment extends Fragment {

    // section layouts
    private LinearLayout carTime;
    /**
     * Each of these four containers is hidden by hideAllLayOuts, and exactly one is made visible
     * again by initView when the title matches a known panel.
     */
    private LinearLayout ccdtSettings;
    private LinearLayout finalizeSettings;
    private LinearLayout highSpeedEnable;

    // Views of Car Time
    private TextView carTimeText;
    /**
     * Holds the text built by the date-time picker in the form year:month:day:HH:mm:ss;
     * onClickSaveCarTime reads it back and treats an empty value as nothing to save.
     */
    private EditText VehicleTime;
    /**
     * Anchor for every Snackbar shown by updateSnackBarMessage, whichever panel is visible.
     */
    private CoordinatorLayout coordinatorLayout;
    // views of time zone
    private Spinner spinnerTimeZone;
    //Views for radio button temp scale
    private RadioButton buttonId1;
    private RadioButton buttonId2;
    // views for radio button speed scale
    private RadioButton buttonId3;
    /**
     * buttonId3 stands for Km and buttonId4 for Miles in both loadRadioButtonValues and
     * applyUnits; buttonId1 and buttonId2 are labelled °C and °F in initView.
     */
    private RadioButton buttonId4;
    // views of High speed Enable
    private TextView txtMinimumSpeedAllowed;
    private TextView txtMaximumSpeedAllowed;
    private Spinner lockHighSpeedSpinner;
    /**
     * Holds the status string from the last speed response. The spinner listener compares it with
     * "Enabled" and "Disabled", so this text decides whether picking an item opens the disable
     * dialog or snaps the spinner back.
     */
    private TextView txtHighSpeedEnabled;
    /**
     * Code typed by the user; onClickValidate trims it, checks it and sends it as a BigInteger,
     * then clears this field.
     */
    private EditText unlockHighSpeed;
    /* Selected Title based on click*/
    private String title;

    //Views for finalize
    private EditText vehicleType, dateCode, serialCode;

    //Final Variables
    public static final int ENGG_FOLDER_TREE = 44;
    // Fragment Life Cycle

    private final BroadcastReceiver mSettingsMessageReceiver = new BroadcastReceiver() {
        // Define the callback for what to do when data is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is always read from the "responseBytes" extra, but its type depends on
            // the action: a String for the two load actions, an int for CODE_VALIDATION and a
            // boolean for FINALIZE_VALIDATION.
            try{
                // An intent without an action makes requireNonNull throw; the catch below swallows
                // it, like any exception from the handlers.
                switch (Objects.requireNonNull(intent.getAction())){
                    case "LOAD_CAR_TIME_CONFIG":
                        loadCarTimeConfigurationResponse(intent.getStringExtra("responseBytes"));
                        break;
                    case "LOAD_SPEED_CONFIG":
                        updateSpeedConfiguration(intent.getStringExtra("responseBytes"));
                        break;

                    // A missing int extra defaults to 0, which checkCodeValidation reports as the
                    // generic error message.
                    case "CODE_VALIDATION":
                        checkCodeValidation(intent.getIntExtra("responseBytes",0));
                        break;

                    case "FINALIZE_VALIDATION":
                        // A true extra is reported as a failed write. A missing extra defaults to
                        // false, so it counts as success and starts the delayed switch to
                        // ContainerFragment.
                        if (intent.getBooleanExtra("responseBytes",false)) {
                            updateSnackBarMessage("Write Not Successful");
                        }else {
                            updateSnackBarMessage("Write Successful");
                            // Switches to ContainerFragment 500 ms later, unless the fragment is
                            // no longer added by then.
                            new Handler().postDelayed(() -> { if (isAdded()) ((SubHome) requireActivity()).loadFragment(new ContainerFragment(), "Settings", R.id.centerinside); }, 500);

                        }
                        break;

                    // Here leftScrollEnable is called only when checkForClickableOfButtons returns
                    // false. Whatever the action, the call after the try block runs
                    // leftScrollEnable again for every broadcast, even after a caught exception.
                    case "ResponseFailure":
                        if(! ((SubHome) getActivity()).checkForClickableOfButtons())
                            ((SubHome) getActivity()).leftScrollEnable();
                        break;

                }
            }catch (Exception ignored){}
            ((SubHome)requireActivity()).leftScrollEnable();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All four panels live in this one layout. The fragment only toggles their visibility and
        // never inflates a separate layout per panel.
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // binding layouts of fragment
        coordinatorLayout = root.findViewById(R.id.settingsFragment);
        ccdtSettings = root.findViewById(R.id.chargelayout);
        highSpeedEnable = root.findViewById(R.id.speedConfigurationLayout);
        carTime = root.findViewById(R.id.carTimeLayout);
        finalizeSettings = root.findViewById(R.id.finalizelayout);

        // Everything is hidden first, so only the container that initView makes visible is shown.
        hideAllLayOuts();
        // making all layouts hide

        Bundle bundle = getArguments();
        // Without arguments the first entry of AppConstant.settingsTitles is used. A bundle that
        // lacks the "title" key leaves title null, and requireNonNull then throws while the view
        // is being created.
        if (bundle != null) {
            this.title = bundle.getString("title");
        } else {
            this.title = AppConstant.settingsTitles[0];
        }
        // show the selected layout based on the title
        initView(root, Objects.requireNonNull(title));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register to receive messages.
        IntentFilter filter = new IntentFilter();
        // The five actions here match the cases in mSettingsMessageReceiver; an action not listed
        // here never reaches the receiver.
        filter.addAction("LOAD_CAR_TIME_CONFIG");
        filter.addAction("LOAD_SPEED_CONFIG");
        filter.addAction("CODE_VALIDATION");
        filter.addAction("FINALIZE_VALIDATION");
        filter.addAction("ResponseFailure");
        // The application context is used both here and in onPause, so the same
        // LocalBroadcastManager instance is used to register and to unregister.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mSettingsMessageReceiver, filter);

        // Only these two panels ask for data on every resume; their replies reach the receiver
        // registered just above. The last case has no break, but no case follows it.
        switch (title) {
            case "Car Time": {
                // The subscribe parameters are set on the shared RequestParams object before
                // sendRequestToService is called.
                RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CarTime", 0);
                AppUtility.sendRequestToService(getContext());
                break;
            }
            case "High Speed Enable": {
                RequestParams.getRequestParams(getContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "SpeedConfigID", 0);
                AppUtility.sendRequestToService(getContext());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the fragment is not visible.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSettingsMessageReceiver);
        CCDTDiagApp.hideKeyboard(getActivity());
    }

    /* function for hiding all layouts ***/
    private void hideAllLayOuts() {
        // Uses the container fields bound in onCreateView, so it must run after they are looked
        // up.
        ccdtSettings.setVisibility(View.GONE);
        highSpeedEnable.setVisibility(View.GONE);
        carTime.setVisibility(View.GONE);
        finalizeSettings.setVisibility(View.GONE);
    }


    private void initView(View root, String title) {
        // The strings must match the titles exactly. An unknown title falls to default, leaves
        // every panel hidden and binds no views.
        switch (title) {
            case "CCDT Settings": {
                // making Time zone and Temp unit settings  layout
                ccdtSettings.setVisibility(View.VISIBLE);
                Button btnSaveChargeTime = root.findViewById(R.id.btnSaveChargeTime);
                LinearLayout timezonelayout = root.findViewById(R.id.timeZoneLayout);
                // For these two car types the time zone row and its save button are hidden. The
                // spinner below is still bound and loaded.
                if((AppConstant.CARTYPE.equals(AppConstant.FLAGolf))||(AppConstant.CARTYPE.equals(AppConstant.Tabasco))){
                    timezonelayout.setVisibility(View.GONE);
                    btnSaveChargeTime.setVisibility(View.GONE);
                }else {
                    timezonelayout.setVisibility(View.VISIBLE);
                    btnSaveChargeTime.setVisibility(View.VISIBLE);
                }

                //View for time zone
                this.spinnerTimeZone = root.findViewById(R.id.spinnerTimeZone);
                //View for temp unit
                buttonId1 = root.findViewById(R.id.radia_id1);
                buttonId2 = root.findViewById(R.id.radia_id2);
                //View for Speed unit
                buttonId3 = root.findViewById(R.id.speedradia_id1);
                buttonId4 = root.findViewById(R.id.speedradia_id2);
                // The degree sign is U+00B0, so the labels read °C and °F.
                buttonId1.setText("\u00B0" + "C");
                buttonId2.setText("\u00B0" + "F");
                // View for temp unit save button

                Button btnTempSave = root.findViewById(R.id.btnApply);

                // selectedPath must be bound before setPathName runs, since setPathName writes the
                // stored folder path into it.
                selectedPath =   root.findViewById(R.id.manage_folder_path);
                selectFolder =  root.findViewById(R.id.select_folder_btn);
                setPathName();
                // Opens a confirmation dialog whose positive button starts the system folder
                // picker; the picked folder is handled in onActivityResult.
                selectFolder.setOnClickListener(v -> createBrowseDialog(getActivity()));


                manageFolder =  root.findViewById(R.id.manage_folder_btn);
                // Lists the valid .zip files in the chosen folder and offers to delete one of them
                // or all of them.
                manageFolder.setOnClickListener(v -> manageEnggFolder());

                //Action
                // Calling function for setting the time zone
                loadTimeZone(spinnerTimeZone);
                // calling function  for setting the values
                loadRadioButtonValues(buttonId1, buttonId2, buttonId3, buttonId4);

                //Action
                // calling function for save temp unit details
                btnTempSave.setOnClickListener(v -> applyUnits(buttonId1, buttonId2, buttonId3, buttonId4));

                // Calling function for setting the time zone
                btnSaveChargeTime.setOnClickListener(v -> setTimeZone(spinnerTimeZone));


                ((SubHome) requireActivity()).leftScrollEnable();
            }
            break;

            case "High Speed Enable": {
                /// making high speed configuration layout
                highSpeedEnable.setVisibility(View.VISIBLE);
                // views
                txtMinimumSpeedAllowed = root.findViewById(R.id.txtMinimumSpeedAllowed);
                // Only the High Speed Enable panel binds these views; updateSpeedConfiguration
                // fills them from the speed response.
                txtMaximumSpeedAllowed = root.findViewById(R.id.txtMaximumSpeedAllowed);
                lockHighSpeedSpinner = root.findViewById(R.id.unlockHighSpeedSpin);
                unlockHighSpeed = root.findViewById(R.id.unlockHighSpeed);
                Button btnHighSpeedEnable = root.findViewById(R.id.btnSaveSpeedConfigurations);
                txtHighSpeedEnabled = root.findViewById(R.id.txtHighSpeedEnabled);
                // The field is declared further down next to the snackbar helper, but it is used
                // only by this panel.
                txtHighSpeedRetry = root.findViewById(R.id.txtHighSpeedRetry);

                //Action
                btnHighSpeedEnable.setOnClickListener(v -> onClickValidate(unlockHighSpeed.getText().toString().trim()));

                /* adapter for the high speed lock drop down ********/
                ArrayAdapter statusAdapter = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, AppConstant.lockHighSpeed_str);
                statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                lockHighSpeedSpinner.setAdapter(statusAdapter);
                //Action for High Speed Enable
                setOnItemClickListener(lockHighSpeedSpinner);
            }
            break;

            case "Car Time": {
                // Opening the panel shows the clock container. The vehicle time itself arrives
                // later through the LOAD_CAR_TIME_CONFIG broadcast and is written into
                // carTimeText.
                carTime.setVisibility(View.VISIBLE);
                // View for show time
                carTimeText = root.findViewById(R.id.lblVehicleTime);
                // View for vehicle time
                VehicleTime = root.findViewById(R.id.VehicleTime);
                Button btnSaveCarTime = root.findViewById(R.id.btnSaveCarTime);

                //Action
                VehicleTime.setOnClickListener(v -> {
                    // A fresh picker view and dialog are built on each tap, so the picker never
                    // keeps the choice from an earlier tap.
                    View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).create();
                    onClickVehicleTime(VehicleTime, alertDialog, dialogView);
                });

                //Action
                btnSaveCarTime.setOnClickListener(v -> onClickSaveCarTime(VehicleTime));
            }
            break;

            case "Finalize Settings": {
                // Three fields make up the data to finalize: a two-character vehicle type, a
                // four-digit date code and a six-digit serial code.
                finalizeSettings.setVisibility(View.VISIBLE);
                // Views for finalize settings
                vehicleType = root.findViewById(R.id.Vehicletype);
                dateCode = root.findViewById(R.id.datecode);
                serialCode = root.findViewById(R.id.serialcode);
                Button finalizeBtn = root.findViewById(R.id.btnFinalize);

                //Action
                finalizeBtn.setOnClickListener(v -> {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
                    // The && chain stops at the first invalid field. For example, a one-letter
                    // vehicle type gets the error and focus, and the date and serial codes are not
                    // checked at all.
                    if (isVehicleTypeValid() && isDateCodeValid() && isSerialCodeValid())
                        onClickFinalize(alertDialog,vehicleType.getText().toString().trim(),dateCode.getText().toString().trim(),serialCode.getText().toString().trim());
                });

                // Only the first two fields get auto-advance watchers; the serial code field has
                // none, because focus has nowhere further to go.
                setTextChangeListener(vehicleType);
                setTextChangeListener(dateCode);
                ((SubHome) requireActivity()).leftScrollEnable();

            }
            break;
            default:
                break;
        }
    }

    /**************************************************************************
     *                        Finalize settings
     * ************************************************************************/

    private void setTextChangeListener(final EditText editText) {
        // Moves focus forward as each field fills. The vehicle type at 2 characters jumps to the
        // date code, and the date code at 4 characters jumps to the serial code.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Fields are told apart by view id. Any EditText other than vehicleType falls into
                // the date-code branch and checks dateCode's length, not its own.
                if (editText.getId() == vehicleType.getId()) {
                    int vehicleTypeCount = vehicleType.getText().toString().length();
                    // The test is exact equality, so focus moves only when the length becomes 2.
                    // Typing a third character, or deleting back to 2, also moves it.
                    if (vehicleTypeCount == 2) {
                        dateCode.requestFocus();
                    }
                } else {
                    int dateCodeCount = dateCode.getText().toString().length();
                    if (dateCodeCount == 4) {
                        serialCode.requestFocus();
                    }
                }
            }

        });
    }


    private boolean isVehicleTypeValid() {
        // Only the trimmed length is tested, so any two characters pass; the letter case is
        // changed later in onClickFinalize.
        if (vehicleType.getText().toString().trim().length() == 2) {
            return true;
        } else {
            vehicleType.setError("Enter Two Alphabets!");
            requestFocus(vehicleType);
            return false;
        }
    }

    private boolean isDateCodeValid() {
        // Four characters pass here even if they are not digits. Long.parseLong in onClickFinalize
        // then throws, the exception is caught and no dialog appears.
        if (dateCode.getText().toString().trim().length() == 4) {
            return true;
        } else {
            dateCode.setError("Enter Four Digits!");
            requestFocus(dateCode);
            return false;
        }
    }

    private boolean isSerialCodeValid() {
        // As with the date code, only the length is checked; non-digits fail later at
        // Long.parseLong in onClickFinalize.
        if (serialCode.getText().toString().trim().length() == 6) {
            return true;
        } else {
            serialCode.setError("Enter Six Digits!");
            requestFocus(serialCode);
            return false;
        }
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually accepts focus.
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    private void setOnItemClickListener(final Spinner spinner) {

        // Programmatic setSelection calls from updateSpeedConfiguration also reach this listener.
        // The status checks keep them from opening the dialog: "Enabled" selects 0 and "Disabled"
        // selects 1, and neither matches a dialog case.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 while the status reads "Enabled" asks to disable high speed through a
                // dialog. Position 0 while the status reads "Disabled" is forced back to 1, so
                // high speed can't be enabled from the spinner; onClickValidate sends the unlock
                // code instead.
                if (position == 1) {
                    try {
                        if (!(txtHighSpeedEnabled.getText().toString().isEmpty()) && (txtHighSpeedEnabled.getText().toString().equals("Enabled"))) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
                            doOnclickHighSpeedSpinner(alertDialog);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (position == 0)
                        if (!(txtHighSpeedEnabled.getText().toString().isEmpty()) && (txtHighSpeedEnabled.getText().toString().equals("Disabled")))
                            lockHighSpeedSpinner.setSelection(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // HighSpeed task by Spinner method ***************
    private void updateSpeedConfiguration(String responseValue) {
        try {
            // The vector is read by index: 0 is the minimum speed, 1 the maximum, 2 the status and
            // 3 the optional retry text. A vector with one or two entries throws at get, and the
            // catch below prints the exception.
            Vector val = AppUtility.getParametersValues(responseValue);
            if ((val != null) && val.size() > 0) {
                String minumumSpeed = val.get(0).toString();
                String maximumSpeed = val.get(1).toString();
                String highSpeedStatus = val.get(2).toString();
                // An empty string is shown when the response has no fourth entry or it is null,
                // which clears any earlier retry text.
                String highSpeedRetry="";
                if(val.size()>3 &&val.get(3)!= null)
                    highSpeedRetry = val.get(3).toString();

                SharedPreferences.Editor editor = PrefManager.getCarSpecificSharedPreManager().edit();
                // The regex drops everything from the first whitespace on. For example, a value
                // "40 Km/h" is stored as "40", while the label below shows the full text.
                editor.putString("CAR_MIN_SPEED", minumumSpeed.replaceAll("\\s.*", ""));
                editor.putString("CAR_MAX_SPEED", maximumSpeed.replaceAll("\\s.*", ""));
                editor.apply();
                txtMinimumSpeedAllowed.setText(minumumSpeed);
                txtMaximumSpeedAllowed.setText(maximumSpeed);
                txtHighSpeedEnabled.setText(highSpeedStatus);
                txtHighSpeedRetry.setText(highSpeedRetry);

                // Keeps the spinner in step with the reported status. Any other status string
                // leaves the current selection unchanged.
                if (highSpeedStatus.equals("Enabled")) {
                    lockHighSpeedSpinner.setSelection(0);
                } else if (highSpeedStatus.equals("Disabled")) {
                    lockHighSpeedSpinner.setSelection(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // SnackBar Message***************************
    private void updateSnackBarMessage(String message) {
        // Displaying message
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        // Change the background color
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grayDark));
        // Show the snackBar
        snackbar.show();
    }

    /**
     * Bound only in the High Speed Enable panel; shows the fourth response value, or nothing when
     * that value is absent.
     */
    private  TextView txtHighSpeedRetry;
    // end of High speed task by Spinner method

    // update car time ****************************
    private void updateCarTime(String carTime) {
        //set the time
        if(carTimeText!=null)
            carTimeText.setText(carTime);
    }

    // time zone ********************************
    //setTimeZone
    private void setTimeZone(Spinner spinner) {
        // The display name from the spinner is converted to an IANA zone name and stored under
        // "AppTimeZone". loadTimeZone and both car-time conversions read the same key, with "UTC"
        // as the default. Nothing is sent to the vehicle.
        String selectedZoneName = spinner.getSelectedItem().toString();
        SharedPreferences.Editor editor = PrefManager.getCarSpecificSharedPreManager().edit();
        editor.putString("AppTimeZone", DST.getIANAZoneName(selectedZoneName));
        editor.apply();
        updateSnackBarMessage("Time Zone Updated Successfully.");
    }

    // load time zone*************************
    private void loadTimeZone(final Spinner spinner) {
        try {
            // The zone names come from the "DSTtimezonelist" defaults list. Objects.toString with
            // a null default keeps null entries as null instead of turning them into the text
            // "null".
            ArrayList<Object> zoneNameArrayList = AppUtility.getDefaultsArrList("DSTtimezonelist", CCDTDiagApp.getAppContext());
            ArrayList<String> list = new ArrayList<>(zoneNameArrayList.size());
            for (Object obj : zoneNameArrayList)
                list.add(Objects.toString(obj, null));
            // An empty list leaves the spinner without an adapter, and the lookups below then
            // return -1.
            if (list.size() > 0) {
                ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, list);
                spinner.setAdapter(dataAdapter);
                dataAdapter.notifyDataSetChanged();
            }
            // The stored IANA name is mapped back to its display name. If that name is not in the
            // list, the UTC entry is selected; if that entry is missing too, indexOf returns -1.
            String currentZoneName = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
            String selectedZoneName = DST.getZoneNameByIANA(currentZoneName);
            if (list.contains(selectedZoneName))
                spinner.setSelection(list.indexOf(selectedZoneName));
            else
                spinner.setSelection(list.indexOf("(UTC) Coordinated Universal Time"));
        } catch (Exception ex) {
            Log.e("CCDT :", "LoadTimeZone ex ---> " + ex);
            ex.printStackTrace();
        }
    }


    // end time zone*****************************************************

    // Sets values & For temperature -- Start
    private void loadRadioButtonValues(RadioButton id_deg_C, RadioButton id_deg_F, RadioButton id_com_speed, RadioButton id_other_speed) {

        // Temperature: "Deg C" in any case checks °C, any other stored text checks °F, and an
        // empty value defaults to °C. Speed: "Km" in any case checks Km, and any other or empty
        // value checks Miles. For example, a stored "deg c" checks °C.
        String temp;
        String speed;
        PrefManager prefManager = PrefManager.getPrefManager(CCDTDiagApp.getAppContext());
        //Getting values
        temp = prefManager.getTempUnit();
        speed = prefManager.getDistanceUnit();

        //Setting values for Temperature unit
        if (!temp.isEmpty()) {
            if (temp.equalsIgnoreCase("Deg C"))
                id_deg_C.setChecked(true);
            else
                id_deg_F.setChecked(true);

        } else {
            id_deg_C.setChecked(true);
        }

        // Setting values for speed Unit
        if (!speed.isEmpty()) {
            if (speed.equalsIgnoreCase("Km"))
                id_com_speed.setChecked(true);
            else
                id_other_speed.setChecked(true);
        } else {
            id_other_speed.setChecked(true);
        }
    }

    // * Method for saving temperature units when applied is clicked.*/
    private void applyUnits(RadioButton id_deg_C, RadioButton id_deg_F, RadioButton id_com_speed, RadioButton id_other_speed) {
        // Each unit is saved only when one of its buttons is checked. The snackbar shows whenever
        // no exception occurs, even if nothing was saved.
        PrefManager prefManager = PrefManager.getPrefManager(CCDTDiagApp.getAppContext());
        try {
            //Temperature
            if (id_deg_C.isChecked()) {
                prefManager.saveTempUnit("Deg C");
            } else if (id_deg_F.isChecked()) {
                prefManager.saveTempUnit("Deg F");
            }

            //Speed
            if (id_com_speed.isChecked()) {
                prefManager.saveDistanceUnit("Km");
            } else if (id_other_speed.isChecked()) {
                prefManager.saveDistanceUnit("Miles");
            }
            updateSnackBarMessage("settings applied");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
// Ends temperature &speed unit -- End

    // Update  by calendar   ***********************************************************
    private void onClickVehicleTime(EditText editText, AlertDialog alertDialog, View dialogView) {
        // The field is cleared before the dialog opens. Closing the dialog without pressing set
        // leaves it empty, and onClickSaveCarTime then does nothing.
        editText.setText("");
        DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
        // Future dates can't be picked, but the time of day is not limited.
        datePicker.setMaxDate(System.currentTimeMillis());
        (dialogView.findViewById(R.id.date_time_set)).setOnClickListener(view -> {
            TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
            // The calendar has no seconds argument, so ss is always 0 and the text ends in ":00".
            // For example, hour 7 and minute 5 become "07:05:00".
            Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            int hh = calendar.get(Calendar.HOUR_OF_DAY);
            int mm = calendar.get(Calendar.MINUTE);
            int ss = calendar.get(Calendar.SECOND);
            String HH = hh < 10 ? "0" + hh : String.valueOf(hh);
            String MM = mm < 10 ? "0" + mm : String.valueOf(mm);
            String SS = ss < 10 ? "0" + ss : String.valueOf(ss);
            String yyyy = String.valueOf(datePicker.getYear());
            // DatePicker months are zero-based, hence the +1. Month and day are not zero-padded,
            // so month index 2 becomes "3", unlike the padded time fields.
            String MMM = String.valueOf(((datePicker.getMonth()) + 1));
            String DD = String.valueOf(datePicker.getDayOfMonth());
            // year:month:day:HH:mm:ss
            String dateandTime = yyyy + ":" + MMM + ":" + DD + ":" + HH + ":" + MM + ":" + SS;
            editText.setText(dateandTime);
            alertDialog.dismiss();
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }
    // End of Update by Calendar ***************************************************

    // Write car time value  ***************************************************
    private void onClickSaveCarTime(EditText editText) {

        // Both values start at 0 and keep that value if any parse below fails; they are written to
        // the vehicle either way.
        long daysTemp2 = 0;
        long millisGMT = 0;
        String dateandTimeGMT;
        String dateandTime = editText.getText().toString().trim();
        if (!dateandTime.isEmpty()) {

            // The entered text is read as a time in the stored app zone and converted to a UTC
            // string; the conversion in loadCarTimeConfigurationResponse uses the opposite
            // direction.
            String timezone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
            dateandTimeGMT = TimeUtility.SelectedZoneDateandTimeToUTCTime(dateandTime, timezone, "UTC");

            ArrayList<Object> NbBytesParam_val = new ArrayList<>();
            try {
                // The pattern expects milliseconds after the seconds, so the converted string must
                // end in ".SSS" or parse throws into the catch below.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
                Date d2 = inputFormat.parse(dateandTimeGMT);
                // Milliseconds since midnight, built from hours, minutes and seconds; the fraction
                // of a second is dropped. For example, 01:02:03 gives 3600000 + 120000 + 3000 =
                // 3723000. Even 23:59:59 gives 86399000, which fits in int arithmetic.
                millisGMT = Objects.requireNonNull(d2).getSeconds() * 1000 + d2.getMinutes() * 60 * 1000 + d2.getHours() * 3600 * 1000;


                Date d3, d4;
                Calendar calendar1 = new GregorianCalendar();
                Calendar calendar2 = new GregorianCalendar();

                // Day zero for the day count; both this date and the parsed time use the device's
                // default time zone.
                String dateStart = "01011984";
                // days counted from 01-01-1984
                SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyy");
                d3 = format1.parse(dateStart);

                Objects.requireNonNull(d3);
                calendar1.setTime(d3);

                d4 = inputFormat.parse(dateandTimeGMT);
                Objects.requireNonNull(d4);
                calendar2.setTime(d4);
                // The day count from the base date to the UTC date is sent as "Vehicle Time Days",
                // and millisGMT as "Vehicle Time ms".
                daysTemp2 = TimeUtility.daysBetween(calendar1.getTime(), calendar2.getTime());
                Log.i("Time", "" + daysTemp2 + millisGMT);

            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<Object> ParamName_Str = new ArrayList<>();

            // Values and names are paired by index, so each value must be added in the same order
            // as its name.
            NbBytesParam_val.add(daysTemp2);
            ParamName_Str.add("Vehicle Time Days");
            NbBytesParam_val.add(millisGMT);
            ParamName_Str.add("Vehicle Time ms");
            // The field is cleared and the snackbar is shown as soon as the request is started; no
            // vehicle reply is awaited here.
            editText.setText("");
            createWriteRequest(NbBytesParam_val, ParamName_Str, "CarTime");
            updateSnackBarMessage("Write Successful");
        }
    }
    // End of write car time value  ***************************************************


    /***************************************************************************************
     *                         Finalize settings button codes
     ***************************************************************************************/




    private void onClickFinalize(AlertDialog.Builder alertDialog, String vehicleType, String dateCode, String serialCode) {
        // Both codes are parsed before the dialog is built. Non-numeric input throws, the catch
        // prints it and no dialog is shown.
        try {
            CCDTDiagApp.hideKeyboard(getActivity());
            // The vehicle type is upper-cased and then reversed, so "ab" is sent as "BA".
            String reversedVehicleType = StringUtils.reverse(vehicleType.toUpperCase());
            long dateCode1 = Long.parseLong(dateCode);
            long serialCode1 = Long.parseLong(serialCode);
            alertDialog.setTitle(getResources().getString(R.string.warning));
            String finalizeVehicleSerialNo = getResources().getString(R.string.finalize_vehicle_serial_no);
            alertDialog.setMessage(finalizeVehicleSerialNo + getResources().getString(R.string.check_serial_no));
            alertDialog.setNegativeButton("CANCEL", null);
            alertDialog.setPositiveButton("CONFIRM", (dialog, which) -> {
                // If hmParameterID has no "FinalizeSettings" entry, CONFIRM only closes the dialog
                // and nothing is written.
                if (AppConstant.hmParameterID.containsKey("FinalizeSettings")) {
                    ArrayList<Object> NbBytesParam_val = new ArrayList<>();
                    ArrayList<Object> ParamName_Str = new ArrayList<>();
                    NbBytesParam_val.add(reversedVehicleType);
                    ParamName_Str.add("Vehicle Type");
                    NbBytesParam_val.add(dateCode1);
                    ParamName_Str.add("Vehicle Serial Number DateCode");
                    NbBytesParam_val.add(serialCode1);
                    ParamName_Str.add("Vehicle Serial Number Serialized");
                    // The fourth value is a fixed 3, sent under the name "Finalize" together with
                    // the three user values.
                    NbBytesParam_val.add(3);
                    ParamName_Str.add("Finalize");
                    createWriteRequest(NbBytesParam_val, ParamName_Str, "FinalizeSettings");
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void doOnclickHighSpeedSpinner(AlertDialog.Builder alertDialog) {
        // The dialog can't be dismissed from outside its buttons. Cancel puts the spinner back to
        // position 0, so the spinner matches the still-enabled status.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getResources().getString(R.string.unlock_high_speed_warn));
        alertDialog.setNegativeButton("Cancel", (dialogInterface, i) -> {
            lockHighSpeedSpinner.setSelection(0);
        });
        alertDialog.setPositiveButton("Ok", (dialog, which) -> {
            try {
                ArrayList<Object> NbBytesParam_val = new ArrayList<>();
                ArrayList<Object> ParamName_Str = new ArrayList<>();
                if (ParamName_Str.size() > 0) {
                    ParamName_Str.clear();
                }
                // Numbers
                NbBytesParam_val.add(1);
                NbBytesParam_val.add(1);
                // Names
                ParamName_Str.add("Disable High Speed");
                ParamName_Str.add("VCM NV Memory Write");

                try {
                    createWriteRequest(NbBytesParam_val, ParamName_Str, "HighSpeedDisable");
                    // The snackbar appears as soon as the request is started, without waiting for
                    // a reply from the vehicle.
                    updateSnackBarMessage("High Speed Disabled");
                } catch (Exception ex) {
                    Log.e("CCDT:", "Write Not Successful --->" + ex);
                    Toast.makeText(CCDTDiagApp.getAppContext(), " Write Not successful  ", Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });
        alertDialog.show();
    }

    // Validation of high speed *****************************************************

    private void onClickValidate(String value) {
        // Three separate toasts cover the failures: an empty value, a value that NumberValidation
        // rejects, and a value BigInteger can't parse.
        CCDTDiagApp.hideKeyboard(getActivity());
        //Perform no action if the value is empty & validate
        if (!value.matches("")) {
            if (AppUtility.NumberValidation(value)) {
                try {
                    // BigInteger accepts a digit string of any length without overflow, unlike
                    // parsing into int or long.
                    BigInteger UnlockHighspeed = new BigInteger(value);
                    ArrayList<Object> NbBytesParam_val = new ArrayList<>();
                    ArrayList<Object> ParamName_Str = new ArrayList<>();
                    // Numbers
                    NbBytesParam_val.add(UnlockHighspeed);
                    NbBytesParam_val.add(1);

                    // Names
                    ParamName_Str.add("Unlock High Speed");
                    ParamName_Str.add("VCM NV Memory Write");

                    try {
                        createWriteRequest(NbBytesParam_val, ParamName_Str, "HighSpeedEnable");
                        // The field is cleared only after the request starts without throwing; on
                        // failure the typed code stays for another try.
                        unlockHighSpeed.getText().clear();
                    } catch (Exception e) {
                        Log.e("CCDT :: ", "Exception 4--->" + e);
                        Toast.makeText(CCDTDiagApp.getAppContext(), " Write Not successful  ", Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    AppUtility.showToastAtCenter(R.string.valid_number_alert, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            } else {
                AppUtility.showToastAtCenter(R.string.high_speed_not_a_number, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } else {
            AppUtility.showToastAtCenter(R.string.valid_high_speed_alert, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    // End of validation of High Speed                ****************************

    /*
     * Method for creating a write request for the given parameter values.
     * @param NbBytesParam values to write
     * @param ParamName_Str names of the parameters to write
     * @param ResponseFor key of the expected response
     */
    private void createWriteRequest(ArrayList<Object> NbBytesParam, ArrayList<Object> ParamName_Str, String ResponseFor) {
        // ResponseFor is saved first and the service is then started with the values, the names
        // and an empty byte array. The count passed is the size of the value list, which every
        // caller builds in step with the name list.
        PrefManager.setStringDefaults("ResponseFor", ResponseFor, CCDTDiagApp.getAppContext());
        CCDTDiagApp.startIntentServiceWithGivenExtras(AppConstant.WRITE_REQUEST_COMMAND_ID, 1
                , PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext())
                , 0, 0, NbBytesParam.size(), ParamName_Str, NbBytesParam, new byte[0], "Subscribe", "Write Request");

    }
    //*********************** Second stage Response Message start*******************

    private void loadCarTimeConfigurationResponse(String responseValue) {
        // Day and millisecond strings from the response are turned into date text by
        // TimeUtility.setDateandTimeSH, then converted from UTC to the stored app zone before
        // display.
        if (responseValue != null) { // null value

            try {

                // Vector for  values
                Vector val = AppUtility.getParametersValues(responseValue);
                if ((val != null) && val.size() > 0) { // null value
                    String responseUTCTime = "";
                    // setting variable for Day and Millis
                    String day = val.get(0).toString();
                    String millis = val.get(1).toString();
                    // calling function for the date and time
                    String date_time_toSet = TimeUtility.setDateandTimeSH(day, millis);
                    String timezone;
                    timezone = PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC");
                    // The preference read uses "UTC" as its default, so this branch is taken only
                    // when an empty string was stored; the unconverted text is then shown.
                    if (!(timezone.matches(""))) { // empty value
                        // calling function for the date and time
                        responseUTCTime = TimeUtility.SelectedZoneDateandTimeToUTCTime(date_time_toSet, "UTC", timezone);
                        // finally updates the date and time
                        updateCarTime(responseUTCTime);
                    } else {
                        // finally updates the date and time
                        updateCarTime(date_time_toSet);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Code Validation -------------------
    private void checkCodeValidation(int value) {
        String highSpeedStatus;
        // 1 means validated, 3 rejected and 4 locked. Any other value, including 2 and the default
        // 0 from a missing extra, shows the something_wrong message.
        if (value == 1) {
            highSpeedStatus = getResources().getString(R.string.high_speed_validated);
        } else if (value == 3) {
            highSpeedStatus = getResources().getString(R.string.high_speed_rejected);
        } else if (value == 4) {
            highSpeedStatus = getResources().getString(R.string.high_speed_locked);
        } else {
            highSpeedStatus = getResources().getString(R.string.something_wrong);
        }
        updateSnackBarMessage(highSpeedStatus);
    }
    //----------------------------------



    /************************************************************************************
     *                      Load Engineering Folder
     * ********************************************************************************/
    private void createBrowseDialog(Activity activity) {
        // The positive button opens the system tree picker from this fragment, so the result
        // returns to this fragment's onActivityResult with ENGG_FOLDER_TREE.
        new CCDTAlertDialog(activity)
                .builder()
                .setTitle(getResources().getString(R.string.inform))
                .setMessage(activity.getResources().getString(R.string.askUserSharedFolderForEnggFiles))
                .setNegativeBtnText(activity.getResources().getString(R.string.cancel))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(activity.getResources().getString(R.string.browse_engg_folder))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                .OnPositiveClicked(v->{
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, ENGG_FOLDER_TREE);

                })
                .OnNegativeClicked(v->{
                    // do nothing
                })
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker usually returns no data and is skipped; resultCode itself is not
        // checked.
        if(requestCode == ENGG_FOLDER_TREE && resultData!=null){
            try{
                ContentResolver contentResolver = CCDTDiagApp.getAppContext().getContentResolver();
                Uri uri = resultData.getData();
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).edit();
                if(uri != null){
                    preferences.putString("enggParentRoot",uri.toString());
                    preferences.apply();
                    // Read and write permission on the tree is persisted so the folder stays
                    // readable and its files deletable in later sessions. The URI lives in the
                    // default shared preferences, not the car-specific ones.
                    contentResolver.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // Refreshes the label even when no URI was returned, showing whatever path is
                // already stored.
                setPathName();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /************************************************************************************
     *                      manage engineering Folder on device
     * ********************************************************************************/
    private void manageEnggFolder(){
        try{
            // The tree URI is the one saved in onActivityResult; no saved URI shows the not-found
            // toast.
            String parentRoot = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", null);
            if(parentRoot!= null){
                Uri uri = Uri.parse(parentRoot);

                ArrayList<String> fileList = new ArrayList<>();
                List<String> listFiles = new ArrayList<>();
                Map<String, DocumentFile> fileMap = new HashMap<>();

                // fromTreeUri turns the stored tree URI into a DocumentFile for the folder; a
                // folder that no longer exists shows the not-found toast and leaves the lists
                // empty.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), uri);
                if(!pickedDir.exists())
                    AppUtility.showToastAtCenter(R.string.EnggFileNotfound,"",Toast.LENGTH_SHORT,Gravity.CENTER);
                else{
                    // Only plain files are collected. Each name maps to its DocumentFile, and a
                    // repeated name keeps the last file seen.
                    for ( DocumentFile file : pickedDir.listFiles()) {
                        if(!file.isDirectory()){
                            listFiles.add(file.getName());
                            fileMap.put(file.getName(),file);
                        }
                    }
                }

                for (String s : listFiles) {
                    // Only ".zip" names that pass the car-type check are offered, and they are
                    // shown in the form returned by fileAfterEngTagManipulation, not as raw file
                    // names.
                    if(s.endsWith(".zip") && LoadUpgradeFiles.checkForValidityBasedOnCarType(s))
                        fileList.add(LoadUpgradeFiles.fileAfterEngTagManipulation(s));

                }

                if(fileList.size()>0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.enggfile_choose));
                    // Only element 0 of chosenItem is used, as a holder the click listener can
                    // update. It starts on the first entry to match the preselected index 0.
                    final String[] cs = fileList.toArray(new String[fileList.size()]);
                    final String[] chosenItem = new String[fileList.size()];
                    chosenItem[0] = cs[0];

                    builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chosenItem[0] = cs[which];
                        }
                    });
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each raw name is mapped toward its displayed form by swapping "Ccdt"
                            // for DongleUpdate_Tag and prefixing EnggFile_Tag. The first match is
                            // deleted, and the snackbar reports whether deletion worked.
                            for (Map.Entry<String, DocumentFile> entry : fileMap.entrySet()) {
                                String key = entry.getKey();
                                DocumentFile value = entry.getValue();
                                if(key.contains("Ccdt"))
                                    key = key.replace("Ccdt",AppConstant.DongleUpdate_Tag);
                                if(chosenItem[0].equals(AppConstant.EnggFile_Tag+key)){
                                    updateSnackBarMessage(chosenItem[0]+(value.delete() ? " deleted successfully" : " not deleted"));
                                    break;
                                }

                            }

                        }
                    });
                    // "Delete All" sits on the negative button slot, and the neutral slot below
                    // only closes the dialog.
                    builder.setNegativeButton("Delete All", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the files offered in the list are deleted; other files in the
                            // folder are kept.
                            boolean allDeleted = true;
                            for (Map.Entry<String,DocumentFile> entry : fileMap.entrySet()) {
                                DocumentFile value = entry.getValue();
                                // &= does not short-circuit, so every matching file is still
                                // deleted after one delete fails, and the flag then stays false.
                                if (fileList.contains(LoadUpgradeFiles.fileAfterEngTagManipulation(entry.getKey())))
                                    allDeleted &= value.delete();

                            }
                            updateSnackBarMessage(allDeleted ? "All Files Got Deleted" : "Not All Files Got Deleted");
                        }
                    });
                    builder.setNeutralButton("Cancel",null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                    AppUtility.showToastAtCenter(R.string.EnggFileNotfound,"",Toast.LENGTH_SHORT,Gravity.CENTER);
            }
            else
                AppUtility.showToastAtCenter(R.string.EnggFileNotfound,"",Toast.LENGTH_SHORT,Gravity.CENTER);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Bound only in the CCDT Settings panel, where setPathName writes into it.
     */
    private TextView selectedPath;
    private Button manageFolder,selectFolder;

    /**
     * Shows the part of the tree URI path after its last ":". For example, a path
     * "/tree/primary:Download/Engg" is shown as "Download/Engg". With no stored URI the label is
     * set to an empty string.
     */
    private void setPathName(){
        try {
            String fullPath = "" ;
            String parentRoot = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", null);
            if(parentRoot!=null){
                Uri uri = Uri.parse(parentRoot);
                fullPath = uri.getPath();
                Log.i("EnggPath",uri.getEncodedPath());
            }
            if(fullPath.contains(":")){
                String EnggFolderPath = fullPath.substring(fullPath.lastIndexOf(":")+1);
                selectedPath.setText(EnggFolderPath);
            }
            else
                selectedPath.setText(fullPath);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
