package com.cc.ccdtdiagapp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.ccdtdiagapp.InAppUpdate;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Connect screen: lists the paired Bluetooth devices, connects to the one the user picks and then
 * opens HomePage, which starts the service and the session. A failed connect is shown in the
 * status line and as a toast, and the user can pick again. It also runs the Play Store in-app
 * update check, whose snackbar appears on connectLayout.
 */
public class ConnectActivity extends AppCompatActivity implements CCDTBluetoothManager.BluetoothConnectionListener {

    private InAppUpdate inAppUpdate;
    private CCDTBluetoothManager bluetoothManager;
    private final List<BluetoothDevice> pairedDevices = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private TextView status;
    /**
     * True from a pick until the connect outcome arrives; further picks are ignored meanwhile.
     */
    private boolean isConnecting = false;
    private String connectingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        status = findViewById(R.id.connectStatus);
        ListView deviceList = findViewById(R.id.pairedDeviceList);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            if (!isConnecting) {
                connectTo(pairedDevices.get(position));
            }
        });
        bluetoothManager = CCDTBluetoothManager.getCCDTBluetoothManager(getApplicationContext());

        inAppUpdate = new InAppUpdate(this);
        inAppUpdate.init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        applyOverrideConfiguration(AppUtility.applyDefaultScreenConfig(newBase));
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inAppUpdate.resume();
        // Re-read on every resume, so a dongle paired or Bluetooth turned on meanwhile shows up.
        if (!isConnecting) {
            listPairedDevices();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        inAppUpdate.activityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inAppUpdate.destroy();
    }

    private void listPairedDevices() {
        pairedDevices.clear();
        deviceAdapter.clear();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            status.setText(R.string.ui_connect_no_bluetooth);
            return;
        }
        if (!adapter.isEnabled()) {
            status.setText(R.string.ui_connect_bluetooth_off);
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            pairedDevices.add(device);
            deviceAdapter.add(deviceLabel(device) + "\n" + device.getAddress());
        }
        status.setText(pairedDevices.isEmpty() ? R.string.ui_connect_no_paired : R.string.ui_connect_pick);
    }

    private static String deviceLabel(BluetoothDevice device) {
        String name = device.getName();
        return name == null || name.isEmpty() ? device.getAddress() : name;
    }

    private void connectTo(BluetoothDevice device) {
        isConnecting = true;
        connectingName = deviceLabel(device);
        status.setText(getString(R.string.ui_connect_connecting, connectingName));
        // The service takes this slot over when HomePage starts it.
        bluetoothManager.setBluetoothConnectionListener(this);
        bluetoothManager.connect(device);
    }

    @Override
    public void onDeviceConnected(String deviceName, String deviceAddress) {
        if (isFinishing()) {
            return;
        }
        isConnecting = false;
        startActivity(new Intent(this, HomePage.class));
        finish();
    }

    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void onDeviceConnectionFailed() {
        if (isFinishing()) {
            return;
        }
        isConnecting = false;
        String message = getString(R.string.ui_connect_failed, connectingName);
        status.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
