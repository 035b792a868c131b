/*
 * Shows a List of BluetoothDevice held by the caller in a ListView. The adapter keeps the caller's
 * list, not a copy, so getCount and getView read it as it is when the ListView asks; rows change
 * on screen only when the ListView asks again.
 */
package com.lannofen.demo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannofen.ble.R;

import java.util.List;

/**
 * One row of item_device per device: its name, then its address.
 */
public class DeviceAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's own list; changes made to it show up at the next redraw of the list.
     */
    private final List<BluetoothDevice> devices;

    public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id names a different device once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one, so only the rows first on screen are
        // inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        // The row layout's only view used here holds both lines.
        TextView name = (TextView) convertView.findViewById(R.id.item_tv_name);
        name.setText(device.getName() + "\n" + device.getAddress());
        return convertView;
    }
}
