package com.lannofen.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.lannofen.blelib.CubicBLEDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the DSP amplifier, a Bluetooth LE device that can't be had here. It is not the
 * amplifier: over Robolectric's Bluetooth shadows it shows in the phone's LE scan, accepts the
 * GATT link, offers the app's service, keeps each frame written to it, and answers the read
 * request (type 0B) and a favourite recall (type 10) with its settings. Its settings are the
 * values written to it, zero otherwise.
 */
public class Amplifier {
    public static final String READ_REQUEST = "AA000B0000000000BB";
    private static final List<String> BANDS = Arrays.asList("01", "02", "03");
    private static final List<String> LEVELS = Arrays.asList("07", "06", "08", "0A", "09");
    private static final List<String> FILTERS = Arrays.asList("04", "05");
    private static final List<String> EQ = Arrays.asList("01", "02", "03", "07");
    /** One notification carries at most this many hex characters, 18 bytes. */
    private static final int CHUNK = 36;

    public final BluetoothDevice device;
    /** Every frame written to the amplifier, as upper-case hex, in order. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());

    /** Key: channel, type, and for the band types the slot; value: slot and 4 value bytes. */
    private final Map<String, String> settings = new HashMap<>();
    private String favourite = "01";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service =
            new BluetoothGattService(CubicBLEDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify =
            new BluetoothGattCharacteristic(CubicBLEDevice.NOTIFY_UUID, PROPERTY_NOTIFY, PERMISSION_READ);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;

    /**
     * Switches the phone's Bluetooth on and puts an amplifier with this name and address in range.
     */
    public Amplifier(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt bluetoothGatt) {
                accept(bluetoothGatt);
            }
        });
        notify.addDescriptor(new BluetoothGattDescriptor(CubicBLEDevice.CLIENT_CONFIG_UUID, PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(CubicBLEDevice.WRITE_UUID, PROPERTY_WRITE, PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    /** Reports the amplifier to every LE scan now running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The link drops, as when the amplifier is switched off. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A new GATT client: its events pass through link, and it connects a moment later. */
    private void accept(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
        notifying = false;
        final ShadowBluetoothGatt shadow = shadowOf(bluetoothGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void receive(String frame) {
        String channel = frame.substring(2, 4);
        String type = frame.substring(4, 6);
        String slot = frame.substring(6, 8);
        switch (type) {
            case "0B":
                break;
            case "10":
                favourite = slot;
                break;
            case "0D":
                cover(channel, slot, EQ);
                return;
            case "11":
                cover(channel, slot, FILTERS);
                return;
            default:
                for (String one : channels(channel, type)) {
                    settings.put(one + type + (BANDS.contains(type) ? slot : ""), slot + frame.substring(8, 16));
                }
                return;
        }
        send(dump());
    }

    /** Channel codes 05 and 06 of the EQ and filter types stand for the front and rear pairs. */
    private static List<String> channels(String channel, String type) {
        if (EQ.contains(type) || FILTERS.contains(type)) {
            if (channel.equals("05")) {
                return Arrays.asList("00", "01");
            }
            if (channel.equals("06")) {
                return Arrays.asList("02", "03");
            }
        }
        return Collections.singletonList(channel);
    }

    /** The settings of these types on channel from are copied over channel to. */
    private void cover(String from, String to, List<String> types) {
        for (String key : new ArrayList<>(settings.keySet())) {
            if (key.startsWith(to) && types.contains(key.substring(2, 4))) {
                settings.remove(key);
            }
        }
        for (String key : new ArrayList<>(settings.keySet())) {
            if (key.startsWith(from) && types.contains(key.substring(2, 4))) {
                settings.put(to + key.substring(2), settings.get(key));
            }
        }
    }

    private String value(String key) {
        return settings.containsKey(key) ? settings.get(key) : "0000000000";
    }

    /** 140 setting frames in the order of a saved file, then the 0E frame with the favourite. */
    private String dump() {
        StringBuilder out = new StringBuilder();
        for (String type : BANDS) {
            for (int c = 0; c < 5; c++) {
                for (int s = 0; s < 7; s++) {
                    out.append("AA0").append(c).append(type).append("0").append(s)
                            .append(value("0" + c + type + "0" + s).substring(2)).append("BB");
                }
            }
        }
        for (String type : LEVELS) {
            for (int c = 0; c < 5; c++) {
                out.append("AA0").append(c).append(type).append("0").append(c)
                        .append(value("0" + c + type).substring(2)).append("BB");
            }
        }
        for (String type : FILTERS) {
            for (int c = 0; c < 5; c++) {
                out.append("AA0").append(c).append(type).append(value("0" + c + type)).append("BB");
            }
        }
        return out.append("AA000E").append(favourite).append("00000000BB").toString();
    }

    /** Sent as notifications while the app has them switched on. */
    private void send(String hex) {
        if (!notifying) {
            return;
        }
        for (int i = 0; i < hex.length(); i += CHUNK) {
            byte[] withLead = new BigInteger("01" + hex.substring(i, Math.min(i + CHUNK, hex.length())), 16).toByteArray();
            byte[] chunk = Arrays.copyOfRange(withLead, 1, withLead.length);
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }

    /** Sits between the GATT shadow and the app's callback, and sees what the app writes. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            final String frame = String.format("%0" + value.length * 2 + "X", new BigInteger(1, value));
            frames.add(frame);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receive(frame);
                }
            });
            app.onCharacteristicWrite(g, characteristic, status);
        }
    };
}
