/*
 * Wraps one GATT connection to the amplifier and turns its callbacks into EventBus posts. Building
 * the object posts CONNECTING and calls connectGatt; on connect the callback sets the connected
 * flag, posts CONNECTED and asks for service discovery. writeValue and setNotification look up
 * their characteristic in the service on every call, so they can do anything only once
 * SERVICES_DISCOVERED has been posted. Notifications reach the screens as DATA_AVAILABLE with the
 * raw bytes in EXTRA_DATA. The connected flag is written by the GATT callbacks and by
 * disconnectedDevice, and read by isConnected.
 */
package com.lannofen.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import java.util.UUID;

/**
 * The GATT link to the amplifier. It connects when built, and each GATT event is posted on
 * EventBus as a BroadcastEvent whose action is one of the ACTION_ names below.
 */
public class CubicBLEDevice {
    /**
     * Holds both characteristics below; getCharacteristic looks this service up anew on every
     * call, so nothing found is kept between calls.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, which setNotification writes to
     * turn the amplifier's notifications on or off.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used only as keys the screens match against getIntent().getAction(); in this class they go
     * out only through EventBus in post, not as system broadcasts.
     */
    public static final String ACTION_GATT_CONNECTING = "com.rfstar.kevin.service.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "com.rfstar.kevin.service.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.rfstar.kevin.service.ACTION_DATA_AVAILABLE";
    /**
     * Holds a notification's byte array; only the DATA_AVAILABLE post passes data, so only those
     * events can carry it.
     */
    public static final String EXTRA_DATA = "com.rfstar.kevin.service.EXTRA_DATA";

    /**
     * Final, so one object serves one connectGatt call; once disconnectedDevice has closed it,
     * connecting again needs a new CubicBLEDevice.
     */
    private final BluetoothGatt bluetoothGatt;
    /**
     * Volatile because the GATT callbacks set it on a Bluetooth thread while the screens read it
     * through isConnected.
     */
    private volatile boolean connected;

    public CubicBLEDevice(Context context, BluetoothDevice device) {
        // Posted before connectGatt, so listeners see CONNECTING ahead of any CONNECTED the
        // callback posts.
        post(ACTION_GATT_CONNECTING, null);
        // autoConnect is false: a direct attempt to connect now, not a background wait for the
        // device to appear.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Writes one frame to the amplifier. Before the services are discovered there is nothing to
     * write to, and the frame is dropped.
     */
    public void writeValue(byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(WRITE_UUID);
        if (characteristic != null) {
            characteristic.setValue(value);
            // The call only queues the write; its completion would come to onCharacteristicWrite,
            // which gattCallback does not override.
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns notifications of the amplifier's notify characteristic on or off, on this side and in
     * its client configuration descriptor.
     */
    public void setNotification(boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(NOTIFY_UUID);
        if (characteristic == null) {
            return;
        }
        // Switches delivery to onCharacteristicChanged on this side only; the descriptor write
        // below is what tells the amplifier to send.
        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the descriptor, only the local setting changes.
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Clears the flag itself, so isConnected turns false at once; disconnect then close ends the
     * link and frees the GATT client for good.
     */
    public void disconnectedDevice() {
        connected = false;
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
    }

    /**
     * Returns null until discovery has filled the service list, and also when the amplifier lacks
     * the service or the characteristic.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * Static: an event does not say which device it came from, so listeners take every event as
     * coming from the one current link.
     */
    private static void post(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        // EventBus delivers on the posting thread unless a subscriber asks for the main thread, so
        // these events reach handlers on the GATT callback thread.
        EventBus.getDefault().post(new BroadcastEvent(intent));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked here and other states are ignored, so a failed connect shows
            // up only as DISCONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                post(ACTION_GATT_CONNECTED, null);
                // Discovery starts after CONNECTED is posted; its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                post(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery posts nothing; the link stays up but the characteristic lookups
            // keep returning null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The bytes are taken from the characteristic inside the callback and handed over in
            // the intent extra.
            post(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };
}
