/*
 * Lets the user choose a sound option and a frequency option for each of eight output channels,
 * and sends each choice over BLE as a command frame. Touching one of the eight read-only fields
 * stores its channel index and target field, copies that channel's row of the shared app table,
 * loads the two spinners from it and shows the overlay. The spinner listeners then write every
 * change straight into that row. OK writes the chosen text into the field and sends the frame,
 * while Return puts the copied row back. Overlay visibility decides what clicks and touches do,
 * and field texts are saved to the app on pause and restored on create.
 */
package com.lannofen.RouteSetting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lannofen.RouteSoundChannel.RouteSoundChannelActivity;
import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.App;

import java.util.Arrays;

public class RouteSettingActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private static final String LOG_TAG = "MY_LOG_TAG";

    /**
     * Same object as the activity; it is passed as the Context when starting
     * RouteSoundChannelActivity.
     */
    private Context context = this;

    private EditText editText1, editText2, editText3, editText4,
            editText5, editText6, editText7, editText8;
    private EditText []editTexts;
    private Button btnch1, btnch2, btnch3, btnch4, btnch5,
            btnch6, btnch7, btnch8;

    private Button btnReturn, btnOK;
    private TextView tvName;

    /**
     * Index 0-7 of the channel whose overlay is open. It picks the table row the spinner listeners
     * write to and the channel digit of the sent frame, so it must be set before the spinners are
     * moved. It stays 0 until a field is touched.
     */
    private int ch_routesetting;
    private RelativeLayout relativeLayout;
    private Spinner spinner_sound, spinner_freq;

    /**
     * Spinner positions last chosen; MySendData puts each into the frame as a single hex digit.
     */
    private int orderSound, orderFreq;
    /**
     * Texts of the last chosen items. strFreq is what OK appends, and lastStrFreq keeps the
     * spinner's value so OK can restore it after an earlier OK cleared strFreq.
     */
    private String strSound = "", strFreq = "", lastStrFreq = "";

    /**
     * Field of the channel whose overlay is open, which OK writes the route text into. The overlay
     * is only made visible in onTouch right after this is set.
     */
    private EditText editText;

    /**
     * One {sound position, frequency position} row per channel index, shared with the app object
     * rather than copied.
     */
    private int[][] soundAndFreqs;
    /**
     * Copy of the open channel's row taken before the spinners move; Return puts it back to undo
     * the spinner writes.
     */
    private int[] routeBefore;

    private App app;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routesetting);

        app = App.getInstance();
        // The screen works on the app's table, so routes read from the amplifier or set on an
        // earlier visit are kept.
        soundAndFreqs = app._soundAndFreqs;

        // The spinner overlay starts hidden, and its visibility is the mode switch that onClick
        // and onTouch read.
        relativeLayout = (RelativeLayout) findViewById(R.id.layout_spinners_view);
        relativeLayout.setVisibility(View.INVISIBLE);
        relativeLayout.setOnTouchListener(this);

        editText1 = (EditText) findViewById(R.id.et_ch1_out);
        // TYPE_NULL keeps the soft keyboard from opening, so these fields only show route text and
        // serve as touch targets that open the overlay.
        editText1.setInputType(InputType.TYPE_NULL);
        editText1.setOnTouchListener(this);
        editText2 = (EditText) findViewById(R.id.et_ch2_out);
        editText2.setInputType(InputType.TYPE_NULL);
        editText2.setOnTouchListener(this);
        editText3 = (EditText) findViewById(R.id.et_ch3_out);
        editText3.setInputType(InputType.TYPE_NULL);
        editText3.setOnTouchListener(this);
        editText4 = (EditText) findViewById(R.id.et_ch4_out);
        editText4.setInputType(InputType.TYPE_NULL);
        editText4.setOnTouchListener(this);
        editText5 = (EditText) findViewById(R.id.et_ch5_out);
        editText5.setInputType(InputType.TYPE_NULL);
        editText5.setOnTouchListener(this);
        editText6 = (EditText) findViewById(R.id.et_ch6_out);
        editText6.setInputType(InputType.TYPE_NULL);
        editText6.setOnTouchListener(this);
        editText7 = (EditText) findViewById(R.id.et_ch7_out);
        editText7.setInputType(InputType.TYPE_NULL);
        editText7.setOnTouchListener(this);
        editText8 = (EditText) findViewById(R.id.et_ch8_out);
        editText8.setInputType(InputType.TYPE_NULL);
        editText8.setOnTouchListener(this);

        btnch1 = (Button) findViewById(R.id.btn_ch1_outGo);
        btnch1.setOnClickListener(this);
        btnch2 = (Button) findViewById(R.id.btn_ch2_outGo);
        btnch2.setOnClickListener(this);
        btnch3 = (Button) findViewById(R.id.btn_ch3_outGo);
        btnch3.setOnClickListener(this);
        btnch4 = (Button) findViewById(R.id.btn_ch4_outGo);
        btnch4.setOnClickListener(this);
        btnch5 = (Button) findViewById(R.id.btn_ch5_outGo);
        btnch5.setOnClickListener(this);
        btnch6 = (Button) findViewById(R.id.btn_ch6_outGo);
        btnch6.setOnClickListener(this);
        btnch7 = (Button) findViewById(R.id.btn_ch7_outGo);
        btnch7.setOnClickListener(this);
        btnch8 = (Button) findViewById(R.id.btn_ch8_outGo);
        btnch8.setOnClickListener(this);

        // Array order matches channel index 0-7, which the name restore below and onPause rely on.
        editTexts = new EditText[] {editText1, editText2, editText3, editText4,
                editText5, editText6, editText7, editText8};
        for (int i = 0; i < 8; i++) {
            editTexts[i].setText(app._routeSettingNames[i]);
        }

        tvName = (TextView) findViewById(R.id.tv_chname);
        btnReturn = (Button) findViewById(R.id.btn_noise_return);
        btnReturn.setOnClickListener(this);
        btnOK = (Button) findViewById(R.id.btn_noise_ok);
        btnOK.setOnClickListener(this);

        spinner_sound = (Spinner) findViewById(R.id.sp_sound);
        spinner_sound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The text is looked up by position in R.array.sound, so this array must line up
                // with the spinner's items.
                String[] str_sounds = getResources().getStringArray(R.array.sound);
                Log.d(LOG_TAG, "您点击了:" + position);

                strSound = str_sounds[position];
                orderSound = position;
                // Written at once into the open channel's table row, before OK is pressed; Return
                // relies on routeBefore to undo it.
                soundAndFreqs[ch_routesetting][0] = position;

                // Position 0 only locks the frequency spinner; the stored frequency position stays
                // as it was and is still put into the frame.
                if (position == 0) {
                    spinner_freq.setEnabled(false);
                } else {
                    spinner_freq.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_freq = (Spinner) findViewById(R.id.sp_frequency);
        spinner_freq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String[] str_freqs = getResources().getStringArray(R.array.freq);

                // Both copies take the new text; OK may later blank strFreq, and lastStrFreq is
                // where it gets the text back.
                strFreq = str_freqs[position];
                lastStrFreq = str_freqs[position];
                orderFreq = position;
                soundAndFreqs[ch_routesetting][1] = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The spinners report their first selection for channel 0 when laid out, so they start
        // at CH1's own route and write that route back.
        mySelection(ch_routesetting);
    }

    @Override
    public void onClick(View view) {
        // With the overlay hidden only the channel buttons act; with it shown only Return and OK
        // do.
        switch (relativeLayout.getVisibility()) {
            case View.INVISIBLE:
                switch (view.getId()) {
                    case R.id.btn_ch1_outGo:
                        // The channel code is the two-digit index 00-07, and the title joins the
                        // channel label with the field's current route text, e.g. CH1:OUT-
                        // followed by the text in CH1's field.
                        RouteSoundChannelActivity.actionStart(context, "00", "CH1:OUT-" + editText1.getText());
                        break;
                    case R.id.btn_ch2_outGo:
                        RouteSoundChannelActivity.actionStart(context, "01", "CH2:OUT-" + editText2.getText());
                        break;
                    case R.id.btn_ch3_outGo:
                        RouteSoundChannelActivity.actionStart(context, "02", "CH3:OUT-" + editText3.getText());
                        break;
                    case R.id.btn_ch4_outGo:
                        RouteSoundChannelActivity.actionStart(context, "03", "CH4:OUT-" + editText4.getText());
                        break;
                    case R.id.btn_ch5_outGo:
                        RouteSoundChannelActivity.actionStart(context, "04", "CH5:OUT-" + editText5.getText());
                        break;
                    case R.id.btn_ch6_outGo:
                        RouteSoundChannelActivity.actionStart(context, "05", "CH6:OUT-" + editText6.getText());
                        break;
                    case R.id.btn_ch7_outGo:
                        RouteSoundChannelActivity.actionStart(context, "06", "CH7:OUT-" + editText7.getText());
                        break;
                    case R.id.btn_ch8_outGo:
                        RouteSoundChannelActivity.actionStart(context, "07", "CH8:OUT-" + editText8.getText());
                        break;
                    default:
                        break;
                }
                break;
            case View.VISIBLE:
                switch (view.getId()) {
                    case R.id.btn_noise_return:
                        // The spinners write into the table as they change, so Return puts the
                        // channel's route back as it was when the overlay opened.
                        soundAndFreqs[ch_routesetting] = routeBefore;
                        relativeLayout.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.btn_noise_ok:
                        // When the sound text is OFF the field shows only that; otherwise the
                        // frequency text is appended to the sound text.
                        if (strSound.equals("OFF")) {
                            strFreq = "";
                        } else {
                            strFreq = lastStrFreq;
                        }
                        editText.setText(strSound + strFreq);
                        // Sends the positions held in orderSound and orderFreq, which the spinners
                        // set, not the text just written to the field.
                        MySendData();
                        relativeLayout.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the command from ch_routesetting, orderSound and orderFreq as hex text. Each value
     * must be 0-9 so it takes one digit and every field stays one byte. E.g. channel 2, sound 3,
     * frequency 1 gives AA02210301000000BB, which is nine bytes.
     */
    private void MySendData() {
        // Frame: AA, channel, command 21, sound, frequency, three zero bytes, BB
        String strTmp = "AA0" + ch_routesetting +
                "210" + orderSound +
                "0" + orderFreq +
                "000000BB";
        sendData(TransUtils.hexStringToBytes(strTmp));
    }

    /**
     * Writes only when the app's manager holds a connected device. Otherwise it shows a toast and
     * drops the bytes, while the table keeps the new route.
     */
    private void sendData(byte[] bytes) {
        CubicBLEDevice cubicBLEDevice = app.manager.cubicBLEDevice;
        if (cubicBLEDevice != null && cubicBLEDevice.isConnected()) {
            Log.v(LOG_TAG, "你要发送的数据为:" + Arrays.toString(bytes));
            cubicBLEDevice.writeValue(bytes);
        } else {
            Toast.makeText(this, "No Connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Touching a field while the overlay is hidden makes it the target: first the channel index,
     * label and field are set, then mySelection copies the row and moves the spinners, then the
     * overlay is shown. Returning false leaves the event to the view's own handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (relativeLayout.getVisibility()) {
            case View.INVISIBLE:
                switch (view.getId()) {
                    case R.id.et_ch1_out:
                        ch_routesetting = 0;
                        tvName.setText("CH1");
                        editText = editText1;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        editText1.onTouchEvent(motionEvent);
                        break;
                    case R.id.et_ch2_out:
                        ch_routesetting = 1;
                        tvName.setText("CH2");
                        editText = editText2;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_ch3_out:
                        ch_routesetting = 2;
                        tvName.setText("CH3");
                        editText = editText3;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_ch4_out:
                        ch_routesetting = 3;
                        tvName.setText("CH4");
                        editText = editText4;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_ch5_out:
                        ch_routesetting = 4;
                        tvName.setText("CH5");
                        editText = editText5;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_ch6_out:
                        ch_routesetting = 5;
                        tvName.setText("CH6");
                        editText = editText6;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_ch7_out:
                        ch_routesetting = 6;
                        tvName.setText("CH7");
                        editText = editText7;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_ch8_out:
                        ch_routesetting = 7;
                        tvName.setText("CH8");
                        editText = editText8;
                        mySelection(ch_routesetting);
                        relativeLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            case View.VISIBLE:
                // Touches while the overlay is shown change nothing but the log.
                Log.d(LOG_TAG, Integer.valueOf("4E20", 16).toString());
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Replaces the touch listener of all eight fields with one that returns bool for every event,
     * so true consumes touches and false lets them through. This also removes this activity as
     * their listener.
     */
    private void cancelOnTouch (EditText [] editTexts, final boolean bool) {
        for(int i = 0; i < 8; i++){
            editTexts[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return bool;
                }
            });
        }
    }

    /**
     * The copy is taken first, from the table before any spinner callback can change it. Any
     * onItemSelected that setSelection causes writes into the row for ch_routesetting, so callers
     * set that index to ch first.
     */
    private void mySelection(int ch) {
        routeBefore = app._soundAndFreqs[ch].clone();
        spinner_sound.setSelection(app._soundAndFreqs[ch][0], true);
        spinner_freq.setSelection(app._soundAndFreqs[ch][1], true);
    }

    /**
     * Saves each field's text so that onCreate can show the same routes on the next visit.
     */
    @Override
    protected void onPause() {
        for (int i = 0; i<8; i++) {
            app._routeSettingNames[i] = editTexts[i].getText().toString();
        }
        super.onPause();
    }
}
