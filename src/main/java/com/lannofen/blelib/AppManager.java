package com.lannofen.blelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for BLE devices and holds the device chosen by the user with its link, so that the link
 * outlives the screens.
 */
public class AppManager {
    /**
     * A scan ends by itself after this many milliseconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final int REQUEST_ENABLE_BT = 2;

    public BluetoothDevice bluetoothDevice;
    public CubicBLEDevice cubicBLEDevice;

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RFStarManageListener listener;

    /**
     * Told when a scan starts and stops, and of each device the scan reports.
     */
    public interface RFStarManageListener {
        void RFstarBLEManageListener(BluetoothDevice device, int rssi, byte[] scanRecord);

        void RFstarBLEManageStartScan();

        void RFstarBLEManageStopScan();
    }

    public AppManager(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public void setRFstarBLEManagerListener(RFStarManageListener listener) {
        this.listener = listener;
    }

    public void startScanBluetoothDevice() {
        handler.removeCallbacks(stopScan);
        listener.RFstarBLEManageStartScan();
        bluetoothAdapter.startLeScan(scanCallback);
        handler.postDelayed(stopScan, SCAN_PERIOD);
    }

    public void stopScanBluetoothDevice() {
        handler.removeCallbacks(stopScan);
        bluetoothAdapter.stopLeScan(scanCallback);
        listener.RFstarBLEManageStopScan();
    }

    /**
     * Asks the user to switch Bluetooth on when it is off; the answer goes to the activity's
     * onActivityResult.
     */
    public boolean isEdnabled(Activity activity) {
        if (bluetoothAdapter.isEnabled()) {
            return true;
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        return false;
    }

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            stopScanBluetoothDevice();
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            listener.RFstarBLEManageListener(device, rssi, scanRecord);
        }
    };
}
