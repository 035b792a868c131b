/*
 * Sets a distance delay for each of five channels on a BLE device and keeps the values in the
 * shared app._tdls array. onCreate loads the stored values onto five seek bars, labels each in
 * centimetres and in microseconds, and then opens the send gate. Every bar change stores its
 * value, relabels its pair of labels and sends a frame for that channel. A double click on the
 * reset button drives all bars to 0 from a background thread, through the same listener path.
 * Tapping tv_toPress replaces this screen with TimedelayCarActivity.
 */
package com.lannofen.Timedelay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.App;
import com.lannofen.demo.ToastUtils;

import java.util.Arrays;

public class TimedelayActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    /*
     *
     * 设置各通道延时
     *
     */
    private static final String LOG_TAG = "MY_LOG_TAG";
    private App app;
    private Context context = this;

    private String ch_tdl;
    /**
     * Kept at 1 while onCreate sets the bars, so their listener callbacks store and label values
     * but send nothing; it is cleared once all five bars are loaded.
     */
    private int sendcan = 1;     //防止刚进入界面就发送数据

    private SeekBar sb_ch1;
    private SeekBar sb_ch2;
    private SeekBar sb_ch3;
    private SeekBar sb_ch4;
    private SeekBar sb_ch5;

    private TextView tv_ch1cm;
    private TextView tv_ch1us;
    private TextView tv_ch2cm;
    private TextView tv_ch2us;
    private TextView tv_ch3cm;
    private TextView tv_ch3us;
    private TextView tv_ch4cm;
    private TextView tv_ch4us;
    private TextView tv_ch5cm;
    private TextView tv_ch5us;
    private TextView tv_toPress;
    private Button btnReset;

    private TextView[] textViews;
    /**
     * Holds all ten labels so they can be turned white in one loop.
     */
    private TextView[] textViews2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //无头
        setContentView(R.layout.activity_timedelay);
        app = App.getInstance();

        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(onClickListener);

        sb_ch1 = (SeekBar) findViewById(R.id.sb_ch1);
        sb_ch1.setOnSeekBarChangeListener(this);
        sb_ch2 = (SeekBar) findViewById(R.id.sb_ch2);
        sb_ch2.setOnSeekBarChangeListener(this);
        sb_ch3 = (SeekBar) findViewById(R.id.sb_ch3);
        sb_ch3.setOnSeekBarChangeListener(this);
        sb_ch4 = (SeekBar) findViewById(R.id.sb_ch4);
        sb_ch4.setOnSeekBarChangeListener(this);
        sb_ch5 = (SeekBar) findViewById(R.id.sb_ch5);
        sb_ch5.setOnSeekBarChangeListener(this);
        tv_toPress = (TextView) findViewById(R.id.tv_toPress);


        // Finishing after the start takes this screen off the back stack, so Back does not return
        // here.
        tv_toPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TimedelayCarActivity.class);
                startActivity(intent);
                finish();
            }
        });


        tv_ch1cm = (TextView) findViewById(R.id.tv_ch1cm);
        tv_ch1us = (TextView) findViewById(R.id.tv_ch1us);
        tv_ch2cm = (TextView) findViewById(R.id.tv_ch2cm);
        tv_ch2us = (TextView) findViewById(R.id.tv_ch2us);
        tv_ch3cm = (TextView) findViewById(R.id.tv_ch3cm);
        tv_ch3us = (TextView) findViewById(R.id.tv_ch3us);
        tv_ch4cm = (TextView) findViewById(R.id.tv_ch4cm);
        tv_ch4us = (TextView) findViewById(R.id.tv_ch4us);
        tv_ch5cm = (TextView) findViewById(R.id.tv_ch5cm);
        tv_ch5us = (TextView) findViewById(R.id.tv_ch5us);


        textViews2 = new TextView[]{tv_ch1cm, tv_ch1us, tv_ch2cm, tv_ch2us,
                tv_ch3cm, tv_ch3us, tv_ch4cm, tv_ch4us,
                tv_ch5cm, tv_ch5us};
        for (int i = 0; i < textViews2.length; i++) {
            textViews2[i].setTextColor(Color.WHITE); //默认文字白色
        }

        // setProgress may call onProgressChanged, which writes the bar's value back into
        // app._tdls[0] before the label reads it; with sendcan still 1, nothing is sent.
        sb_ch1.setProgress(app._tdls[0]);
        tv_ch1cm.setText(app._tdls[0] + "cm");
        // The microsecond label is the distance divided by 0.0346 and floored, so 100 cm gives
        // 2890.17, shown as 2890us.
        tv_ch1us.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");

        sb_ch2.setProgress(app._tdls[1]);
        tv_ch2cm.setText(app._tdls[1] + "cm");
        tv_ch2us.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");

        sb_ch3.setProgress(app._tdls[2]);
        tv_ch3cm.setText(app._tdls[2] + "cm");
        tv_ch3us.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");

        sb_ch4.setProgress(app._tdls[3]);
        tv_ch4cm.setText(app._tdls[3] + "cm");
        tv_ch4us.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");

        sb_ch5.setProgress(app._tdls[4]);
        tv_ch5cm.setText(app._tdls[4] + "cm");
        tv_ch5us.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");

        sendcan = 0;
    }

    /**
     * Fires for touch and for setProgress alike, including the reset thread's calls. Bars one to
     * five send channel codes "00" to "04" and fill app._tdls[0] to [4]. The frame goes out before
     * the value is stored, and the labels reread the bar, which already holds the same progress.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {   //开始滚动  -从上一个值到最终值的状态发生改变时被调用

        switch (seekBar.getId()) {
            case R.id.sb_ch1:
                MySeekBarChange("00", progress);
                app._tdls[0] = progress;
                tv_ch1cm.setText(sb_ch1.getProgress() + "cm");
                tv_ch1us.setText((int) Math.floor(sb_ch1.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch2:
                MySeekBarChange("01", progress);
                app._tdls[1] = progress;
                tv_ch2cm.setText(sb_ch2.getProgress() + "cm");
                tv_ch2us.setText((int) Math.floor(sb_ch2.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch3:
                MySeekBarChange("02", progress);
                app._tdls[2] = progress;
                tv_ch3cm.setText(sb_ch3.getProgress() + "cm");
                tv_ch3us.setText((int) Math.floor(sb_ch3.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch4:
                MySeekBarChange("03", progress);
                app._tdls[3] = progress;
                tv_ch4cm.setText(sb_ch4.getProgress() + "cm");
                tv_ch4us.setText((int) Math.floor(sb_ch4.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch5:
                MySeekBarChange("04", progress);
                app._tdls[4] = progress;
                tv_ch5cm.setText(sb_ch5.getProgress() + "cm");
                tv_ch5us.setText((int) Math.floor(sb_ch5.getProgress() / 0.0346) + "us");
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {  //开始滚动 -用户手指在SeekBar上按下时被调用

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {   //结束滚动 -用户手指离开SeekBar时被调用

    }

    /**
     * Sends the delay as four bytes, lowest first, framed by AA, the channel code, 0600 and BB;
     * 300 cm becomes 2C 01 00 00. Calls made while sendcan is 1 only log.
     */
    private void MySeekBarChange(String newTDL, int tdlProgress) {

        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");
            byte[] value = new byte[4];
            value[0] = (byte) (tdlProgress & 0xFF);
            value[1] = (byte) ((tdlProgress >> 8) & 0xFF);
            value[2] = (byte) ((tdlProgress >> 16) & 0xFF);
            value[3] = (byte) ((tdlProgress >> 24) & 0xFF);
            sendData(TransUtils.hexStringToBytes("AA" + newTDL + "0600" + TransUtils.Bytes2Hex(value, 4) + "BB"));
        }
    }


    private void sendData(byte[] data) {
        // A missing or disconnected device shows a No Connect toast, so a reset while offline
        // toasts once for each bar whose value changes.
        CubicBLEDevice mCubicBleDevice = app.manager.cubicBLEDevice;
        if (mCubicBleDevice != null && mCubicBleDevice.isConnected()) {
            Log.v(LOG_TAG, "你要发送的数据为:" + Arrays.toString(data));
            mCubicBleDevice.writeValue(data);
        } else {
            toastRunOnUi("No Connect");
        }
    }


    /**
     * 让toast显示在主线程中。
     *
     * @param msg toast message。
     */
    private void toastRunOnUi(final String msg) {
        // Posting to the main thread lets the reset threads show toasts, whether they call this
        // directly or through sendData.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), msg);
            }
        });
    }


    /**
     * Counts clicks toward a reset; both the click handler and the timer thread read and write it,
     * hence volatile.
     */
    private volatile int cont = 0;
    /**
     * Counts first clicks, so a timer thread can tell whether its own arming is still the latest
     * one.
     */
    private volatile int arming = 0;

    /**
     * A reset needs two clicks within about one second. The first click arms cont, and a thread
     * clears it again after 1000 ms unless a later first click has armed it since.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cont++;
            if (cont == 1) {
                // If a reset finishes and a new first click comes within the same second, arming
                // has moved on and the older timer leaves the new count alone.
                final int armed = ++arming;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            toastRunOnUi("Click again to reset");
                            Thread.sleep(1000);
                            if (arming == armed) {
                                cont = 0;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (cont == 2) {
                // Each setProgress(0) goes through onProgressChanged, which sends a frame for that
                // channel and stores 0 in app._tdls; the 10 ms pause spaces these writes apart.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            SeekBar[] mseekBar = {sb_ch1, sb_ch2, sb_ch3, sb_ch4, sb_ch5};
                            for (int i = 0; i < mseekBar.length; i++) {
                                mseekBar[i].setProgress(0);
                                Thread.sleep(10);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }.start();
                // Cleared at once, so a third click starts a new arming. The Finish toast also
                // shows at once, before the thread has moved any bar.
                cont = 0;
                toastRunOnUi("Finish");
            }
        }
    };
}
