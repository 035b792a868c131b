/*
 * A screen with one seek bar that sets a single noise level in dB and sends it to the connected
 * BLE device. Progress p maps to p−96 dB, and the value is stored in the shared app._noise field
 * so that reopening the screen restores it. The lowest value, -96 dB, is shown as a red OFF. Each
 * change is framed as hex AA, channel 00, 1800, the value as four least-significant-first bytes,
 * then BB, and written to the device, or a toast is shown if no device is connected.
 */
package com.lannofen.NoiseReduction;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.App;
import com.lannofen.demo.ToastUtils;

public class NoiseReductionActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private static final String LOG_TAG = "MY_LOG_TAG";
    private App app;
    private SeekBar sb_noise;
    private TextView tv_noise;
    /**
     * Starts at 1 so that the setProgress call in onCreate, which fires onProgressChanged, only
     * updates the label and the stored value without sending; onCreate sets it to 0 at the end.
     */
    private int sendcan = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noisereduction);

        app = App.getInstance();

        sb_noise = (SeekBar) findViewById(R.id.sb_noise);
        sb_noise.setOnSeekBarChangeListener(this);

        tv_noise = (TextView) findViewById(R.id.tv_noise);

        // This is the inverse of the callback mapping: -96 dB becomes progress 0 and 0 dB becomes
        // 96.
        sb_noise.setProgress(app._noise + 96);
        // onProgressChanged never writes "-96dB", because it writes OFF instead, so this only
        // catches label text it did not set, such as when setProgress leaves the progress
        // unchanged and no callback fires.
        if (tv_noise.getText().toString().equals("-96dB")) {
            tv_noise.setText("OFF");
            tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.red));
        }

        sendcan = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int db = progress - 96;
        switch (seekBar.getId()) {
            case R.id.sb_noise:
                app._noise = db;
                if (db == -96) {
                    tv_noise.setText("OFF");
                    tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.red));
                } else {
                    tv_noise.setText(String.valueOf(db) + "dB");
                    tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.white));
                }
                MySeekBarChange("00", db);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void MySeekBarChange(String ch_noise, int value) {
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");
            // Splits value into four bytes, least significant first; for example, -10 gives 0xF6,
            // 0xFF, 0xFF, 0xFF in two's complement.
            byte[] bytes = new byte[]{(byte) (value & 0xFF), (byte) (value >> 8 & 0xFF), (byte) (value >> 16 & 0xFF), (byte) (value >> 24 & 0xFF)};
            sendData(TransUtils.hexStringToBytes("AA" + ch_noise + "1800" + TransUtils.Bytes2Hex(bytes, 4) + "BB"));
        }
    }

    private void sendData(byte[] s) {
        CubicBLEDevice device = app.manager.cubicBLEDevice;
        if (device != null && device.isConnected()) {
            Log.v(LOG_TAG, "你要发送的数据为:" + s);
            device.writeValue(s);
        } else {
            toastRunOnUi("No Connect");
        }
    }


    /**
     * 在UI线程中显示toast
     */
    private void toastRunOnUi(final String str) {
        // Posting to the UI thread lets sendData show its toast even when it is called off the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), str);
            }
        });
    }
}
