/*
 * Lists the devices reported by the shared AppManager scan and returns the one the user picks to
 * the caller as a result extra. onCreate registers this Activity as the scan listener, drops any
 * device the manager still holds and starts the scan. The three RFstar callbacks then refill the
 * devices list behind the ListView. Tapping a row named "MDA" stops the scan, sets RESULT_OK with
 * that device and finishes. Separately, the exit button runs a classic Bluetooth flow driven by a
 * BroadcastReceiver: discover a headset named DEVICE_NAME, bond it, then connect A2DP to it
 * through reflection. onDestroy stops the scan and releases the receiver and the A2DP proxy.
 */
package com.lannofen.demo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lannofen.ble.R;
import com.lannofen.blelib.AppManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceActivity extends Activity implements AppManager.RFStarManageListener {
    /**
     * Used as the Toast context inside the anonymous click listener, where "this" would be the
     * listener itself.
     */
    private Context context = DeviceActivity.this;

    // Debugging
    private static final String TAG = "DeviceListActivity";
    /**
     * Always true, so doDiscovery always writes its debug log line.
     */
    private static final boolean D = true;
    /**
     * Extra key under which the chosen BluetoothDevice is put into the result Intent by myConnect
     * and the row click listener.
     */
    public static String EXTRA_DEVICE = "device";
    private App app;

    private static final String LOG_TAG = "MY_LOG_TAG";
    private static final String TAGT = "BluetoothA2DPTest";

    private MediaPlayer mMediaPlayer;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothA2dp mBluetoothA2dp;

    private BroadcastReceiver mBroadcastReceiver;

    private BluetoothDevice mBluetoothDevice;

    /**
     * ACTION_FOUND accepts a device only if its name equals this string exactly and its class is a
     * headset or headphones.
     */
    private String DEVICE_NAME = "BT Audio";
    /**
     * Newly discovered devices
     */
    private DeviceAdapter deviceAdapter;
    /**
     * Backs deviceAdapter. A row's position is its index here, which the click listener relies on.
     * The list is filled by RFstarBLEManageListener and emptied by RFstarBLEManageStartScan.
     */
    private List<BluetoothDevice> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress feature must be requested before setContentView; doDiscovery and
        // RFstarBLEManageStopScan toggle it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_device);
        app = App.getInstance();
        app.manager.setRFstarBLEManagerListener(this);
        // Any finish without a choice, including Back, reports RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        // 退出按钮
        Button scanButton = (Button) findViewById(R.id.button_exit);
        // In onCreate the exit button starts the headset pairing flow instead of closing the
        // screen.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initParameters();
            }
        });

        this.devices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(this, devices);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        // A device connected earlier through the manager is disconnected and cleared, so the
        // caller gets only a fresh selection.
        if(app.manager.cubicBLEDevice != null){
            app.manager.cubicBLEDevice.disconnectedDevice();
            app.manager.cubicBLEDevice = null;
        }
        // Runs last because scan callbacks write into devices and deviceAdapter, which must
        // already exist.
        doDiscovery();
    }

    /**
     * 二次扫描
     */
    public void saomiao() {
        // Repeats onCreate's setup to rescan on the same Activity. It rebuilds the list and
        // adapter and drops the held device, but here the exit button finishes the screen.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_device);
        app = App.getInstance();
        app.manager.setRFstarBLEManagerListener(this);
        setResult(Activity.RESULT_CANCELED);

        // 退出按钮
        Button scanButton = (Button) findViewById(R.id.button_exit);
        // Unlike onCreate, this button closes the screen with the RESULT_CANCELED set above.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        this.devices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(this, devices);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        if(app.manager.cubicBLEDevice != null){
            app.manager.cubicBLEDevice.disconnectedDevice();
            app.manager.cubicBLEDevice = null;
        }
        doDiscovery();
    }

    /**
     * Starts the classic headset flow. A disabled adapter is only switched on here, and discovery
     * plus the A2DP proxy wait for the STATE_ON broadcast. An enabled adapter starts both at once.
     * The receiver then drives found → bond → connect.
     */
    private void initParameters() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(LOG_TAG, "have no bluetooth adapter.");
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // enable() returns before the adapter is on; the STATE_ON case in the receiver
                // continues the flow.
                mBluetoothAdapter.enable();
            } else {
                startDiscovery();
                getBluetoothA2DP();
            }

            // Another press replaces the receiver, so the one before stops hearing first.
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
            mBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Each case matches one of the five actions added to the filter below; other
                    // actions are ignored.
                    switch (action) {
                        case BluetoothDevice.ACTION_FOUND: {//发现新设备
                            Log.i(LOG_TAG, "BluetoothDevice.ACTION_FOUND");
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Example: a device named "BT Audio" with class AUDIO_VIDEO_HEADPHONES
                            // passes. The same name with any other class, or any other name, only
                            // logs "Not Found device".
                            int deviceClassType = device.getBluetoothClass().getDeviceClass();
                            if ((deviceClassType != BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                                    && deviceClassType != BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                                    || !DEVICE_NAME.equals(device.getName())) {
                                Log.i(LOG_TAG, "Not Found device");
                            } else {
                                Log.i(LOG_TAG, "Found device:" + device.getName());
                                // Saved for createBond, connect and the BOND_NONE check, which all
                                // act on this device.
                                mBluetoothDevice = device;
                                // A headset bonded before gets no new bond event, so it is
                                // connected at once, as the bonded event would.
                                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    // Discovery is stopped before connecting because an ongoing
                                    // scan slows Bluetooth connections.
                                    mBluetoothAdapter.cancelDiscovery();
                                    connect();
                                } else {
                                    createBond();
                                }
                            }
                        }
                        break;
                        case BluetoothAdapter.ACTION_STATE_CHANGED: {
                            Log.i(LOG_TAG, "BluetoothAdapter.ACTION_STATE_CHANGED");
                            // A missing extra gives -1, which falls to the default case and does
                            // nothing.
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                            switch (state) {
                                case BluetoothAdapter.STATE_OFF: {
                                    Log.i(LOG_TAG, "BluetoothAdapter is off.");
                                }
                                break;
                                case BluetoothAdapter.STATE_TURNING_OFF: {
                                    Log.i(LOG_TAG, "BluetoothAdapter is turning off.");
                                }
                                break;
                                case BluetoothAdapter.STATE_ON: {
                                    Log.i(LOG_TAG, "BluetoothAdapter is on.");
                                    // Continues the flow after initParameters had to enable the
                                    // adapter. Both calls are guarded, so repeats do not restart
                                    // discovery or ask for a second proxy.
                                    startDiscovery();
                                    getBluetoothA2DP();
                                }
                                break;
                                case BluetoothAdapter.STATE_TURNING_ON: {
                                    Log.i(LOG_TAG, "BluetoothAdapter is turning on.");
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: {
                            Log.i(LOG_TAG, "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED");
                            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);

                            switch (state) {
                                case BluetoothA2dp.STATE_DISCONNECTED: {
                                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                    Log.i(LOG_TAG, "device: " + device.getName() + " disconnected");
                                }
                                break;
                                case BluetoothA2dp.STATE_CONNECTING: {
                                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                    Log.i(LOG_TAG, "device: " + device.getName() + " connecting");
                                }
                                break;
                                case BluetoothA2dp.STATE_CONNECTED: {
                                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                    Log.i(LOG_TAG, "device: " + device.getName() + " connected");

                                    // startPlay is called on every A2DP connection, not only for
                                    // the headset found above.
                                    startPlay();
                                }
                                break;
                                case BluetoothA2dp.STATE_DISCONNECTING: {
                                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                    Log.i(LOG_TAG, "device: " + device.getName() + " disconnecting");
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                            Log.i(LOG_TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                            // A missing bond-state extra reads as BOND_NONE, which re-bonds the
                            // saved headset.
                            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            switch (state) {
                                case BluetoothDevice.BOND_NONE: {
                                    Log.i(LOG_TAG, "Device:" + device.getName() + " not bonded.");
                                    // After a failed or removed bond of the found headset,
                                    // pairing is tried again. Other devices' bonds are left.
                                    if (device.equals(mBluetoothDevice)) {
                                        createBond();
                                    }
                                }
                                break;
                                case BluetoothDevice.BOND_BONDING: {
                                    Log.i(LOG_TAG, "Device:" + device.getName() + " bonding.");
                                }
                                break;
                                case BluetoothDevice.BOND_BONDED: {
                                    Log.i(LOG_TAG, "Device:" + device.getName() + " bonded.");
                                    // Bonding finished, so discovery stops and the A2DP connection
                                    // is attempted. connect() does nothing if the proxy has not
                                    // arrived yet.
                                    mBluetoothAdapter.cancelDiscovery();
                                    connect();
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: {
                            Log.i(LOG_TAG, "BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED");
                            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                            switch (state) {
                                case BluetoothA2dp.STATE_NOT_PLAYING: {
                                    Log.i(LOG_TAG, "state: not playing");
                                }
                                break;
                                case BluetoothA2dp.STATE_PLAYING: {
                                    Log.i(LOG_TAG, "state: playing.");
                                }
                                break;
                                default:
                                    Log.i(LOG_TAG, "state: unkown");
                                    break;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
            // Registered only after the receiver exists. The five actions cover discovery,
            // bonding, adapter power and A2DP connection and playback.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * Skipped when there is no adapter, it is off, or a discovery is already running, so calls
     * from initParameters and from STATE_ON do not restart a scan.
     */
    private void startDiscovery() {
        Log.i(LOG_TAG, "mBluetoothAdapter startDiscovery.");
        if ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * The proxy arrives later in onServiceConnected. Until then mBluetoothA2dp stays null and
     * connect() and disconnect() do nothing. Once it is set, further calls return early.
     */
    private void getBluetoothA2DP() {
        Log.i(LOG_TAG, "getBluetoothA2DP");
        if (mBluetoothAdapter == null) {
            Log.i(LOG_TAG, "mBluetoothAdapter == null");
            return;
        }

        if (mBluetoothA2dp != null) {
            Log.i(LOG_TAG, "mBluetoothA2dp != null");
            return;
        }

        // Only an A2DP callback is stored, and onServiceDisconnected leaves the stale reference in
        // place.
        mBluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    Log.i(LOG_TAG, "Service连接成功，获得BluetoothA2DP");
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                }
            }
        }, BluetoothProfile.A2DP);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createBond() {
        Log.i(LOG_TAG, "createBond");
        // Needs mBluetoothDevice, which is set only when ACTION_FOUND accepts a headset.
        mBluetoothDevice.createBond();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void connect() {
        Log.i(LOG_TAG, "connect");
        if ((mBluetoothA2dp != null) && (mBluetoothDevice != null)) {
            try {
                // BluetoothA2dp.connect(BluetoothDevice) is reached through reflection and made
                // accessible. Lookup or call failures are logged and the connection is not
                // attempted again.
                Method connectMethod = mBluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                connectMethod.setAccessible(true);
                connectMethod.invoke(mBluetoothA2dp, mBluetoothDevice);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                Log.e(LOG_TAG, "connect exception:" + e);
                e.printStackTrace();
            }
        }
    }

    private void startPlay() {
    }

    private void stopPlay() {
        Log.i(LOG_TAG, "stopPlay");
        // Stops, releases and nulls the player, so a second call does nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void disconnect() {
        Log.i(LOG_TAG, "disconnect");
        if ((mBluetoothA2dp != null) && (mBluetoothDevice != null)) {
            try {
                // Mirrors connect(): it needs both the proxy and the saved device, and failures
                // are only logged.
                Method disconnectMethod = mBluetoothA2dp.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                disconnectMethod.setAccessible(true);
                disconnectMethod.invoke(mBluetoothA2dp, mBluetoothDevice);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                Log.e(LOG_TAG, "connect exception:" + e);
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void unPairAllDevices() {
        Log.i(LOG_TAG, "unPairAllDevices");
        // Calls removeBond on every bonded device through reflection. A failure on one device is
        // printed and the loop moves on to the next.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            try {
                Method removeBondMethod = device.getClass().getDeclaredMethod("removeBond");
                removeBondMethod.invoke(device);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void disableAdapter() {
        Log.i(LOG_TAG, "disableAdapter");
        // Stops discovery and closes the A2DP proxy before powering the adapter off.
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);

            if (mBluetoothAdapter.isEnabled()) {
                boolean ret = mBluetoothAdapter.disable();
                Log.i(LOG_TAG, "disable adapter:" + ret);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the manager's scan so no callbacks reach this finished Activity.
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        cancelDiscovery();
        // The pairing flow's receiver and A2DP proxy end with this screen.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mBluetoothA2dp != null) {
            // A non-null proxy implies initParameters set mBluetoothAdapter, since the proxy is
            // only requested through it.
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
    }


    /**
     * Start device discovery through the manager
     */
    private void doDiscovery() {
        if (D) Log.d(LOG_TAG, "doDiscovery()");
        // Shows the progress spinner and "scanning" title until RFstarBLEManageStopScan hides the
        // spinner.
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        app.manager.startScanBluetoothDevice();
        app.manager.isEdnabled(DeviceActivity.this);
    }


    /**
     * Always returns the first listed device and needs at least one; on an empty list
     * devices.get(0) throws IndexOutOfBoundsException.
     */
    public void myConnect(){
        // Cancel discovery before connecting
        cancelDiscovery();
        // Create the result Intent and include the device
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE, devices.get(0));
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * The scan is stopped on every tap, even when the tapped device is rejected.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Cancel discovery before connecting
            cancelDiscovery();

            // The literal is on the left, so a device with no name is rejected rather than
            // throwing. Only the exact name "MDA" is accepted.
            if ("MDA".equals(devices.get(position).getName())){
                // Create the result Intent and include the device
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE, devices.get(position));
                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                DeviceActivity.this.finish();
            }else {
                Toast.makeText(context, "No Match", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Stops only the manager's scan; the adapter discovery started by startDiscovery keeps
     * running.
     */
    private void cancelDiscovery() {
        app.manager.stopScanBluetoothDevice();
    }

    @Override
    public void RFstarBLEManageListener(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Each report is appended, so a device reported twice in one scan shows up as two rows.
        devices.add(device);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void RFstarBLEManageStartScan() {
        // Each new scan starts from an empty list, so rows from an earlier scan are not kept.
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void RFstarBLEManageStopScan() {
        // Only the spinner is hidden; the title stays at "scanning".
        setProgressBarIndeterminateVisibility(false);
        Log.d(LOG_TAG,"结束扫描");
    }
}
