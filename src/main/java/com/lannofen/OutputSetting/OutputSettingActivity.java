/*
 * An output-settings screen for five channels, each with a level seek bar, a phase button and a
 * mute button, all mirrored in the shared app._settings table. Row 0 holds levels in dB, row 1
 * holds phase (0 for 0°, 1 for 180°) and row 2 holds mute (0 muted, 1 on). onCreate restores the
 * controls from that table and then enables sending. Each later change updates the table and the
 * label or button, then sends the frame AA, a channel code from 00 to 04, a command code (08
 * level, 09 mute, 0A phase), 00, four least-significant-first value bytes, and BB to the connected
 * BLE device. The field order carries the command code from each handler into MySeekBarChange.
 */
package com.lannofen.OutputSetting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.App;
import com.lannofen.demo.ToastUtils;

public class OutputSettingActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String LOG_TAG = "MY_LOG_TAG";
    Spinner province;
    Spinner city;
    String tProvince;
    String tCity;

    //定义按钮
    private Button btn_ch1_p;//00
    private Button btn_ch2_p;//01
    private Button btn_ch3_p;//02
    private Button btn_ch4_p;//03
    private Button btn_ch5_p;//04
    private Button btn_ch1_m;//00
    private Button btn_ch2_m;//01
    private Button btn_ch3_m;//02
    private Button btn_ch4_m;//03
    private Button btn_ch5_m;//04
    private App app;
    //定义seekbar
    private SeekBar sb_ch1;//00
    private SeekBar sb_ch2;//01
    private SeekBar sb_ch3;//02
    private SeekBar sb_ch4;//03
    private SeekBar sb_ch5;//04

    //定义TextView
    private TextView tv_ch1;//00
    private TextView tv_ch2;//01
    private TextView tv_ch3;//02
    private TextView tv_ch4;//03
    private TextView tv_ch5;//04

    private String ch_setting;
    private String order;
    /**
     * Stays 1 through onCreate, so the setProgress calls there, which fire onProgressChanged,
     * update the table and labels but send nothing; the last line of onCreate sets it to 0.
     */
    private int sendcan = 1;
    private Context context = this;
    private TextView[] textViews;
    private Button[] buttons_p;
    private Button[] buttons_m;
    private String lastBtnname;

    /**
     * Marks the API 21 calls below, getDrawable(id, theme), for lint; it adds no runtime version
     * check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_outputsetting);


        app = App.getInstance();

        sb_ch1 = (SeekBar) findViewById(R.id.sb_ch1_setting);
        sb_ch1.setOnSeekBarChangeListener(this);
        sb_ch2 = (SeekBar) findViewById(R.id.sb_ch2_setting);
        sb_ch2.setOnSeekBarChangeListener(this);
        sb_ch3 = (SeekBar) findViewById(R.id.sb_ch3_setting);
        sb_ch3.setOnSeekBarChangeListener(this);
        sb_ch4 = (SeekBar) findViewById(R.id.sb_ch4_setting);
        sb_ch4.setOnSeekBarChangeListener(this);
        sb_ch5 = (SeekBar) findViewById(R.id.sb_ch5_setting);
        sb_ch5.setOnSeekBarChangeListener(this);

        tv_ch1 = (TextView) findViewById(R.id.tv_ch1_setting);
        tv_ch2 = (TextView) findViewById(R.id.tv_ch2_setting);
        tv_ch3 = (TextView) findViewById(R.id.tv_ch3_setting);
        tv_ch4 = (TextView) findViewById(R.id.tv_ch4_setting);
        tv_ch5 = (TextView) findViewById(R.id.tv_ch5_setting);

        //按键赋值
        btn_ch1_p = (Button) findViewById(R.id.btn_ch1_p);
        btn_ch1_p.setOnClickListener(this);
        btn_ch2_p = (Button) findViewById(R.id.btn_ch2_p);
        btn_ch2_p.setOnClickListener(this);
        btn_ch3_p = (Button) findViewById(R.id.btn_ch3_p);
        btn_ch3_p.setOnClickListener(this);
        btn_ch4_p = (Button) findViewById(R.id.btn_ch4_p);
        btn_ch4_p.setOnClickListener(this);
        btn_ch5_p = (Button) findViewById(R.id.btn_ch5_p);
        btn_ch5_p.setOnClickListener(this);

        btn_ch1_m = (Button) findViewById(R.id.btn_ch1_m);
        btn_ch1_m.setOnClickListener(this);
        btn_ch2_m = (Button) findViewById(R.id.btn_ch2_m);
        btn_ch2_m.setOnClickListener(this);
        btn_ch3_m = (Button) findViewById(R.id.btn_ch3_m);
        btn_ch3_m.setOnClickListener(this);
        btn_ch4_m = (Button) findViewById(R.id.btn_ch4_m);
        btn_ch4_m.setOnClickListener(this);
        btn_ch5_m = (Button) findViewById(R.id.btn_ch5_m);
        btn_ch5_m.setOnClickListener(this);

        // The inverse of the logarithmic mapping in onProgressChanged is progress = e^((dB+96)/21)
        // − 1, truncated. So -96 dB gives 0 and 0 dB gives about 95.7, which becomes 95. The round
        // trip through integer progress can shift a stored level, because the callback writes it
        // back: -50 dB becomes progress 7, which becomes -52 dB.
        sb_ch1.setProgress((int) (Math.pow(2.718281828, ((double) app._settings[0][0] + 96) / 21) - 1));
        sb_ch2.setProgress((int) (Math.pow(2.718281828, ((double) app._settings[0][1] + 96) / 21) - 1));
        sb_ch3.setProgress((int) (Math.pow(2.718281828, ((double) app._settings[0][2] + 96) / 21) - 1));
        sb_ch4.setProgress((int) (Math.pow(2.718281828, ((double) app._settings[0][3] + 96) / 21) - 1));
        sb_ch5.setProgress((int) (Math.pow(2.718281828, ((double) app._settings[0][4] + 96) / 21) - 1));
        //初始化TextView为白色

        textViews = new TextView[]{tv_ch1, tv_ch2, tv_ch3, tv_ch4, tv_ch5};
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }

        // Relabels every channel from the table after the setProgress calls, which covers channels
        // whose progress did not change and so fired no callback.
        checkProgress(tv_ch1, app._settings[0][0]);
        checkProgress(tv_ch2, app._settings[0][1]);
        checkProgress(tv_ch3, app._settings[0][2]);
        checkProgress(tv_ch4, app._settings[0][3]);
        checkProgress(tv_ch5, app._settings[0][4]);

        //Button初始化，按保存的相位和静音状态设置按键
        buttons_p = new Button[]{btn_ch1_p, btn_ch2_p, btn_ch3_p, btn_ch4_p, btn_ch5_p};
        buttons_m = new Button[]{btn_ch1_m, btn_ch2_m, btn_ch3_m, btn_ch4_m, btn_ch5_m};

        // The loop bound is the table row's length, so buttons_p needs at least that many entries.
        for (int i = 0; i < app._settings[1].length; i++) {
            if (app._settings[1][i] == 0) {
                buttons_p[i].setText("0°");
            } else {
                buttons_p[i].setText("180°");
            }
            buttons_p[i].setTextColor(Color.WHITE);
            buttons_p[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal, null));
        }
        // Muted channels (0) get a red "Mute". Unmuted ones only turn white and keep the layout's
        // text, because only the muted branch sets the text.
        for (int i = 0; i < app._settings[2].length; i++) {
            if (app._settings[2][i] == 0) {
                buttons_m[i].setText("Mute");
                buttons_m[i].setTextColor(buttons_m[i].getResources().getColor(R.color.red));
            } else {
                buttons_m[i].setTextColor(buttons_m[i].getResources().getColor(R.color.white));
            }
            buttons_m[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal, null));
        }

        sendcan = 0;
    }

    /**
     * -96 dB, the bottom of the range, shows as a red OFF; any other value shows as white text,
     * such as "-52dB".
     */
    private void checkProgress(TextView tv_ch_set, int values) {
        if (values == -96) {
            tv_ch_set.setText("OFF");
            tv_ch_set.setTextColor(tv_ch_set.getResources().getColor(R.color.red));
        } else {
            tv_ch_set.setText(String.valueOf(values) + "dB");
            tv_ch_set.setTextColor(tv_ch_set.getResources().getColor(R.color.white));
        }
    }

    private void checkProgressLoad(TextView tv_ch_set, int values) {
        if (values == -96) {
            tv_ch_set.setText("OFF");
            tv_ch_set.setTextColor(tv_ch_set.getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Must be set on every level change, because checkPhase and checkMute overwrite the shared
        // order field before MySeekBarChange reads it.
        order = "08";
        // The mapping dB = ln(progress+1)·21 − 96 is logarithmic, so equal dB steps need ever
        // larger slider moves. For example, progress 7 gives ln 8·21 − 96 ≈ -52.3, and the int
        // cast truncates toward zero to -52; progress 95 gives about -0.15, which becomes 0.
        double pro = (Math.log(progress + 1)) * 21 - 96;
        switch (seekBar.getId()) {
            case R.id.sb_ch2_setting:
                app._settings[0][1] = (int) pro;
                checkProgress(tv_ch2, (int) pro);
                MySeekBarChange("01", (int) pro);
                break;
            case R.id.sb_ch1_setting:
                app._settings[0][0] = (int) pro;
                checkProgress(tv_ch1, (int) pro);
                MySeekBarChange("00", (int) pro);
                break;
            case R.id.sb_ch4_setting:
                app._settings[0][3] = (int) pro;
                checkProgress(tv_ch4, (int) pro);
                MySeekBarChange("03", (int) pro);
                break;
            case R.id.sb_ch3_setting:
                app._settings[0][2] = (int) pro;
                checkProgress(tv_ch3, (int) pro);
                MySeekBarChange("02", (int) pro);
                break;
            case R.id.sb_ch5_setting:
                app._settings[0][4] = (int) pro;
                checkProgress(tv_ch5, (int) pro);
                MySeekBarChange("04", (int) pro);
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

    /**
     * The parameter ch_setting shadows the field of the same name; the phase and mute handlers
     * pass the field in. For example, channel 02 at level -52 with order 08 packs the value as
     * bytes 0xCC, 0xFF, 0xFF, 0xFF between the header and BB.
     */
    private void MySeekBarChange(String ch_setting, int value) {
        // While sendcan is 1, meaning onCreate is still restoring the controls, changes are only
        // logged and no frame is sent.
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");
            byte[] bytes = new byte[]{(byte) (value & 0xFF), (byte) (value >> 8 & 0xFF), (byte) (value >> 16 & 0xFF), (byte) (value >> 24 & 0xFF)};
            sendData(TransUtils.hexStringToBytes("AA" + ch_setting + order + "00" + TransUtils.Bytes2Hex(bytes, 4) + "BB"));
        }
    }

    private void sendData(byte[] s) {
        CubicBLEDevice device = app.manager.cubicBLEDevice;
        // When no device is set or it is disconnected, the frame is dropped rather than queued,
        // and only a toast is shown.
        if (device != null && device.isConnected()) {
            Log.v(LOG_TAG, "你要发送的数据为:" + s);
            device.writeValue(s);
        } else {
            toastRunOnUi("No Connect");
        }
    }

    @Override
    public void onClick(View v) {
        // Sets the field ch_setting first, because checkPhase and checkMute read it and forward it
        // to MySeekBarChange.
        switch (v.getId()) {
            case R.id.btn_ch2_p:
                ch_setting = "01";
                checkPhase(1, btn_ch2_p);
                break;
            case R.id.btn_ch2_m:
                ch_setting = "01";
                // The name shown when a channel is unmuted is FR for 00, FL for 01, RR for 02, RL
                // for 03 and SubW for 04.
                checkMute(1, btn_ch2_m, "FL");
                break;
            case R.id.btn_ch1_p:
                ch_setting = "00";
                checkPhase(0, btn_ch1_p);
                break;
            case R.id.btn_ch1_m:
                ch_setting = "00";
                checkMute(0, btn_ch1_m, "FR");
                break;
            case R.id.btn_ch4_p:
                ch_setting = "03";
                checkPhase(3, btn_ch4_p);
                break;
            case R.id.btn_ch4_m:
                ch_setting = "03";
                checkMute(3, btn_ch4_m, "RL");
                break;
            case R.id.btn_ch3_p:
                ch_setting = "02";
                checkPhase(2, btn_ch3_p);
                break;
            case R.id.btn_ch3_m:
                ch_setting = "02";
                checkMute(2, btn_ch3_m, "RR");
                break;
            case R.id.btn_ch5_p:
                ch_setting = "04";
                checkPhase(4, btn_ch5_p);
                break;
            case R.id.btn_ch5_m:
                ch_setting = "04";
                checkMute(4, btn_ch5_m, "SubW");
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the stored phase between 0 and 1, relabels the button to match, and sends the new
     * value with command 0A.
     */
    private void checkPhase(int index, Button btn_ch_p) {
        order = "0A";
        if (app._settings[1][index] == 0) {
            btn_ch_p.setText("180°");
            app._settings[1][index] = 1;
            MySeekBarChange(ch_setting, 1);
        } else {
            btn_ch_p.setText("0°");
            app._settings[1][index] = 0;
            MySeekBarChange(ch_setting, 0);
        }
    }

    private void checkMute(int index, Button btn_ch_m, String btnName) {
        order = "09";
        // 0 means muted here: from 0 it unmutes, shows the channel name in white, stores 1 and
        // sends 1; otherwise it shows a red "Mute", stores 0 and sends 0.
        if (app._settings[2][index] == 0) {
            btn_ch_m.setText(btnName);
            btn_ch_m.setTextColor(btn_ch_m.getResources().getColor(R.color.white));
            app._settings[2][index] = 1;
            MySeekBarChange(ch_setting, 1);
        } else {
            btn_ch_m.setText("Mute");
            btn_ch_m.setTextColor(btn_ch_m.getResources().getColor(R.color.red));
            app._settings[2][index] = 0;
            MySeekBarChange(ch_setting, 0);
        }
    }


    /**
     * 在UI线程中显示toast
     */
    private void toastRunOnUi(final String str) {
        // Runs the toast on the UI thread, so sendData can report a missing connection from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), str);
            }
        });
    }
}
