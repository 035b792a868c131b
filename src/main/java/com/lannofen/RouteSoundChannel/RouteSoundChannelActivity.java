/*
 * Edits the six input gains routed into one output channel of a device reached over BLE. The
 * output code arrives as an intent extra and picks a row of the shared app._chIns table. onCreate
 * loads that row onto six seek bars through a logarithmic scale. Each bar move converts its
 * position back to decibels, stores it in the row and relabels the bar. Once loading is over, each
 * move also writes a frame to the connected device. actionStart builds the intent carrying the
 * extras this screen reads.
 */
package com.lannofen.RouteSoundChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.App;

public class RouteSoundChannelActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /*
     *
     *   音源通道
     *
     */
    private static final String LOG_TAG = "MY_LOG_TAG";
    private App app;


    /**
     * Two-character output code from the intent, kept as text because MySeekBarChange pastes it
     * unchanged into every frame it builds.
     */
    private String ch_out;
    /**
     * Row index into app._chIns for ch_out: "00" to "07" give 0 to 7, and any other code leaves
     * the field at its default 0.
     */
    private int chout_int;

    /**
     * Stays 1 until onCreate has set every bar. Until then the listener calls that setProgress
     * triggers update labels and app._chIns, which onCreate then puts back, but send nothing.
     */
    private int sendcan = 1;      //防止刚进入界面就发送数据

    private TextView tv_ch1_in;
    private TextView tv_ch2_in;
    private TextView tv_ch3_in;
    private TextView tv_ch4_in;
    private TextView tv_ch5_in;
    private TextView tv_ch6_in;

    private SeekBar sb_ch1_in;
    private SeekBar sb_ch2_in;
    private SeekBar sb_ch3_in;
    private SeekBar sb_ch4_in;
    private SeekBar sb_ch5_in;
    private SeekBar sb_ch6_in;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routesoundchannel);
        app = App.getInstance();
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("ch_name"));
        ch_out = intent.getStringExtra("ch_out");
        // A switch on a String throws NullPointerException when the extra is absent, so callers
        // must supply ch_out, as actionStart does.
        switch (ch_out) {
            case "00":
                chout_int = 0;
                break;
            case "01":
                chout_int = 1;
                break;
            case "02":
                chout_int = 2;
                break;
            case "03":
                chout_int = 3;
                break;
            case "04":
                chout_int = 4;
                break;
            case "05":
                chout_int = 5;
                break;
            case "06":
                chout_int = 6;
                break;
            case "07":
                chout_int = 7;
                break;
            default:
                break;
        }

        tv_ch1_in = (TextView) findViewById(R.id.tv_ch1_in);
        tv_ch2_in = (TextView) findViewById(R.id.tv_ch2_in);
        tv_ch3_in = (TextView) findViewById(R.id.tv_ch3_in);
        tv_ch4_in = (TextView) findViewById(R.id.tv_ch4_in);
        tv_ch5_in = (TextView) findViewById(R.id.tv_ch5_in);
        tv_ch6_in = (TextView) findViewById(R.id.tv_ch6_in);

        sb_ch1_in = (SeekBar) findViewById(R.id.sb_ch1_in);
        sb_ch1_in.setOnSeekBarChangeListener(this);
        sb_ch2_in = (SeekBar) findViewById(R.id.sb_ch2_in);
        sb_ch2_in.setOnSeekBarChangeListener(this);
        sb_ch3_in = (SeekBar) findViewById(R.id.sb_ch3_in);
        sb_ch3_in.setOnSeekBarChangeListener(this);
        sb_ch4_in = (SeekBar) findViewById(R.id.sb_ch4_in);
        sb_ch4_in.setOnSeekBarChangeListener(this);
        sb_ch5_in = (SeekBar) findViewById(R.id.sb_ch5_in);
        sb_ch5_in.setOnSeekBarChangeListener(this);
        sb_ch6_in = (SeekBar) findViewById(R.id.sb_ch6_in);
        sb_ch6_in.setOnSeekBarChangeListener(this);


        // This is the inverse of the mapping in onProgressChanged: progress = e^((dB + 96) / 21) -
        // 1, truncated. -96 dB gives 0, and 0 dB gives e^4.571 - 1 ≈ 95.7, so 95. A bar only comes
        // close to the stored gain (-50 dB gives 7, read back as -52), so the row is put back after.
        int[] gains = app._chIns[chout_int].clone();
        sb_ch1_in.setProgress((int) (Math.pow(2.718281828, (double) (app._chIns[chout_int][0] + 96) / 21) - 1));
        sb_ch2_in.setProgress((int) (Math.pow(2.718281828, (double) (app._chIns[chout_int][1] + 96) / 21) - 1));
        sb_ch3_in.setProgress((int) (Math.pow(2.718281828, (double) (app._chIns[chout_int][2] + 96) / 21) - 1));
        sb_ch4_in.setProgress((int) (Math.pow(2.718281828, (double) (app._chIns[chout_int][3] + 96) / 21) - 1));
        sb_ch5_in.setProgress((int) (Math.pow(2.718281828, (double) (app._chIns[chout_int][4] + 96) / 21) - 1));
        sb_ch6_in.setProgress((int) (Math.pow(2.718281828, (double) (app._chIns[chout_int][5] + 96) / 21) - 1));
        app._chIns[chout_int] = gains;


        // Labels are drawn from the restored exact gains rather than from the bars, so a stored
        // -50 shows as -50dB even though its bar reads back as -52.
        checkProgress(tv_ch1_in, app._chIns[chout_int][0]);
        checkProgress(tv_ch2_in, app._chIns[chout_int][1]);
        checkProgress(tv_ch3_in, app._chIns[chout_int][2]);
        checkProgress(tv_ch4_in, app._chIns[chout_int][3]);
        checkProgress(tv_ch5_in, app._chIns[chout_int][4]);
        checkProgress(tv_ch6_in, app._chIns[chout_int][5]);

        sendcan = 0;

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        double newProgress = 0;
        switch (seekBar.getId()) {
            case R.id.sb_ch1_in:
                // dB = ln(progress + 1) * 21 - 96, truncated toward zero. Progress 95 gives -0.15,
                // stored as 0. The round trip can move a loaded gain (-95 maps to progress 0 and
                // comes back as -96), so onCreate puts the loaded gains back.
                newProgress = Math.log(progress + 1) * 21 - 96;
                app._chIns[chout_int][0] = (int) newProgress;
                checkProgress(tv_ch1_in, (int) newProgress);
                MySeekBarChange("00", (int) newProgress);
                break;

            case R.id.sb_ch2_in:
                newProgress = Math.log(progress + 1) * 21 - 96;
                app._chIns[chout_int][1] = (int) newProgress;
                checkProgress(tv_ch2_in, (int) newProgress);
                MySeekBarChange("01", (int) newProgress);
                break;

            case R.id.sb_ch3_in:
                newProgress = Math.log(progress + 1) * 21 - 96;
                app._chIns[chout_int][2] = (int) newProgress;
                checkProgress(tv_ch3_in, (int) newProgress);
                MySeekBarChange("02", (int) newProgress);
                break;

            case R.id.sb_ch4_in:
                newProgress = Math.log(progress + 1) * 21 - 96;
                app._chIns[chout_int][3] = (int) newProgress;
                checkProgress(tv_ch4_in, (int) newProgress);
                MySeekBarChange("03", (int) newProgress);
                break;

            case R.id.sb_ch5_in:
                newProgress = Math.log(progress + 1) * 21 - 96;
                app._chIns[chout_int][4] = (int) newProgress;
                checkProgress(tv_ch5_in, (int) newProgress);
                MySeekBarChange("04", (int) newProgress);
                break;

            case R.id.sb_ch6_in:
                newProgress = Math.log(progress + 1) * 21 - 96;
                app._chIns[chout_int][5] = (int) newProgress;
                checkProgress(tv_ch6_in, (int) newProgress);
                MySeekBarChange("05", (int) newProgress);
                break;
            default:
                break;
        }
    }

    /**
     * Exactly -96, the gain a bar at progress 0 yields, shows a red OFF. Any other gain shows as
     * its number plus "dB" in white, so -95 still reads -95dB.
     */
    private void checkProgress(TextView tv_btnsb_switch, int i) {
        if (i == -96) {
            tv_btnsb_switch.setText("OFF");
            tv_btnsb_switch.setTextColor(tv_btnsb_switch.getResources().getColor(R.color.red));
        } else {
            tv_btnsb_switch.setText(String.valueOf(i) + "dB");
            tv_btnsb_switch.setTextColor(tv_btnsb_switch.getResources().getColor(R.color.white));
        }
    }

    private void checkProgressLoad(TextView tv_btnsb_switch, int i) {
        if (i == 0) {
            tv_btnsb_switch.setText("OFF");
            tv_btnsb_switch.setTextColor(tv_btnsb_switch.getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    //音源通道
    private void MySeekBarChange(String ch_in, int gain) {
        // Frames requested while sendcan is still 1 are dropped after a log line.
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");

        } else {
            Log.v(LOG_TAG, "sendcan==0");
            // Packs the gain as a 32-bit two's-complement int, lowest byte first, so -13 becomes
            // 0xF3, 0xFF, 0xFF, 0xFF.
            byte[] value = new byte[4];
            value[0] = (byte) (gain & 0xFF);
            value[1] = (byte) ((gain >> 8) & 0xFF);
            value[2] = (byte) ((gain >> 16) & 0xFF);
            value[3] = (byte) ((gain >> 24) & 0xFF);

            // The frame is the hex text AA, the output code, 12, the input code, the four gain
            // bytes and BB, turned back into bytes before sending.
            sendData(TransUtils.hexStringToBytes("AA" + ch_out + "12" + ch_in + TransUtils.Bytes2Hex(value, 4) + "BB"));

        }
    }

    private void sendData(byte[] data) {
        // Writes only when a device exists and reports itself connected; otherwise the frame is
        // dropped with no notice to the user.
        CubicBLEDevice mCubicBleDevice = app.manager.cubicBLEDevice;
        if (mCubicBleDevice != null && mCubicBleDevice.isConnected()) {
            Log.v(LOG_TAG, "你要发送的数据为:" + data);
            mCubicBleDevice.writeValue(data);
        }
    }

    /**
     * chOut should be one of "00" to "07" to select its own row, and chName becomes the screen
     * title.
     */
    public static void actionStart(Context context, String chOut, String chName) {
        Intent intent = new Intent(context, RouteSoundChannelActivity.class);
        intent.putExtra("ch_out", chOut);
        intent.putExtra("ch_name", chName);
        context.startActivity(intent);
    }
}
