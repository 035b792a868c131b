/*
 * Lets the user edit per-channel equalizer settings on an Android screen: seven band gains, f0 and
 * Q per band, a bass value, and a five-band panel with a limit slider for the btn_subw_eq channel.
 * Every edit is stored in the shared App arrays (_boosts, _f0s, _qs, _basses) and sent over BLE as
 * a hex frame. Each frame is built from the shared fields ch_eq, order and seekbar_num, so these
 * must be set before a send. The sendcan flag mutes sending while stored values are loaded into
 * the sliders. A long press on a channel button merges its pair, copying one side's settings onto
 * the other, and a long press on the joined button splits the pair again. onCreate wires the
 * views, restores saved merge state from App and replays a button click to load a channel, and
 * only then enables the merge dialog.
 */
package com.lannofen.EQ;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.controls.BorderRelativeLayout;
import com.lannofen.controls.VerticalSeekBar;
import com.lannofen.demo.App;
import com.lannofen.demo.ToastUtils;

import java.lang.reflect.Field;

public class EQActivity extends Activity {
    private static final String LOG_TAG = "MY_LOG_TAG";
    private TextView tv_eq1, tv_eq2, tv_eq3, tv_eq4, tv_eq5, tv_eq6, tv_eq7, tv_bass, tv_joint;
    private TextView tv_f01, tv_f02, tv_f03, tv_f04, tv_f05, tv_f06, tv_f07;
    private TextView tv_q1, tv_q2, tv_q3, tv_q4, tv_q5, tv_q6, tv_q7;
    private TextView tv_eq1_subw, tv_eq2_subw, tv_eq3_subw, tv_eq4_subw, tv_eq5_subw, tv_limit;
    private TextView tv_f01_subw, tv_f02_subw, tv_f03_subw, tv_f04_subw, tv_f05_subw;
    private TextView tv_q1_subw, tv_q2_subw, tv_q3_subw, tv_q4_subw, tv_q5_subw;
    private SeekBar sb_bass, sb_limit;
    private BorderRelativeLayout borderRelativeLayout;
    private Button btn_ch1, btn_ch2, btn_ch3, btn_ch4, btn_ch5, btn_ch6, btn_ch7, btn_ch8, btn_subw_eq;
    private Button btn_ch1_ch2_joint, btn_ch3_ch4_joint, btn_ch5_ch6_joint, btn_ch7_ch8_joint;
    /**
     * Button drawn as selected. onCreate seeds it with a detached Button so that btnTextColor can
     * reset the previous button on its first call without a null check.
     */
    private Button selectedBtn;
    /**
     * Seeded in onCreate with a detached Switch. The Cancel button of the merge dialog unchecks
     * it.
     */
    private Switch selectedSwi;
    /**
     * Command code placed after the channel code in each frame: "01" for a band gain, "07" for the
     * bass or limit slider, "02" for an f0 entry and "03" for a Q entry.
     */
    private String order;
    /**
     * Channel code of the selected button and the first field of every frame. "00" to "03" stand
     * for btn_ch1 to btn_ch4, "04" for btn_subw_eq, "05" for the joined btn_ch1/btn_ch2 pair and
     * "06" for the joined btn_ch3/btn_ch4 pair. It also decides which rows of the App arrays an
     * edit writes.
     */
    private String ch_eq;
    /**
     * Band code of the frame, "00" to "06". MySeekBarChange and alertEditText both overwrite it,
     * and the f0/Q dialog reads it again when OK is pressed.
     */
    private String seekbar_num;
    private Switch ch1_ch2Switch, ch3_ch4Switch, ch5_ch6Switch, ch7_ch8Switch;
    private LinearLayout linearLayout_bass, linearLayout_subw;
    private TextView[] textViews;
    private Button[] buttons, buttons_joint;
    private VerticalSeekBar vsb_eq1, vsb_eq2, vsb_eq3, vsb_eq4, vsb_eq5, vsb_eq6, vsb_eq7;
    private VerticalSeekBar vsb_eq1_subw, vsb_eq2_subw, vsb_eq3_subw, vsb_eq4_subw, vsb_eq5_subw;
    private Switch[] switches;
    /**
     * Field initializers run during construction, so this is the activity itself, and every dialog
     * and view built from it belongs to the activity.
     */
    private Context context = this;
    private App app;
    /**
     * Merge dialog created by alertWindow(String, ...). It is kept as a field so that its own
     * click handlers can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Stays false until onCreate finishes. While it is false, alertWindow(String, ...) shows no
     * merge dialog.
     */
    private boolean SENDCAN = false;
    /**
     * Row of the App arrays shown for a joined pair. Slot 0 holds 0 or 1 for pair "05", and slot 1
     * holds 2 or 3 for pair "06". Only slots 0 and 1 are ever written.
     */
    private int[] ch_index_joint = new int[4];
    /**
     * sendcan is 1 while sliders are set from stored values, and then MySeekBarChange neither
     * sends nor relabels. Starting at 1 also mutes any slider callbacks fired in onCreate before
     * the first channel is loaded.
     */
    private int sendcan = 1, cover_num;
    /**
     * One listener for every slider. It maps the bar's id to a band code, sends the new value, and
     * records it in the App rows chosen by ch_eq.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Reset on every call, because the f0/Q dialog and the bass and limit cases leave
            // other codes in this shared field.
            order = "01";
            int bass_subw_progress;
            int sub_progress;
            // Gain bars hold the gain shifted up by 12. Progress 15 gives 3 and progress 0 gives
            // -12; showEQProgress adds the 12 back when loading.
            sub_progress = progress - 12;
            // Logarithmic mapping used only by the limit bar. Progress 0 gives ln 1 = 0, so -96.
            // Progress 9 gives 21 × ln 10 ≈ 48.35, so -47.65, which the cast truncates toward zero
            // to -47. Progress 99 gives about 0.71, so 0.
            bass_subw_progress = (int) (21.0 * Math.log(progress + 1) - 96);

            switch (seekBar.getId()) {
                case R.id.vsb_eq1:
                    MySeekBarChange("00", tv_eq1, sub_progress);
                    judgeCHToUpdateArray(0, sub_progress);
                    break;
                case R.id.vsb_eq2:
                    MySeekBarChange("01", tv_eq2, sub_progress);
                    judgeCHToUpdateArray(1, sub_progress);
                    break;
                case R.id.vsb_eq3:
                    MySeekBarChange("02", tv_eq3, sub_progress);
                    judgeCHToUpdateArray(2, sub_progress);
                    break;
                case R.id.vsb_eq4:
                    MySeekBarChange("03", tv_eq4, sub_progress);
                    judgeCHToUpdateArray(3, sub_progress);
                    break;
                case R.id.vsb_eq5:
                    MySeekBarChange("04", tv_eq5, sub_progress);
                    judgeCHToUpdateArray(4, sub_progress);
                    break;
                case R.id.vsb_eq6:
                    MySeekBarChange("05", tv_eq6, sub_progress);
                    judgeCHToUpdateArray(5, sub_progress);
                    break;
                case R.id.vsb_eq7:
                    MySeekBarChange("06", tv_eq7, sub_progress);
                    judgeCHToUpdateArray(6, sub_progress);
                    break;
                // The bass bar sends the raw progress under code "07". Its band field is the
                // channel code itself, not a band number.
                case R.id.sb_bass:
                    order = "07";
                    MySeekBarChange(ch_eq, tv_bass, progress);
                    // Joined codes write both rows of the pair so they stay equal. "04" only logs,
                    // because hiddenSubWView shows this bar only while the btn_subw_eq panel is
                    // hidden.
                    switch (ch_eq) {
                        case "00":
                            app._basses[0] = progress;
                            break;
                        case "01":
                            app._basses[1] = progress;
                            break;
                        case "02":
                            app._basses[2] = progress;
                            break;
                        case "03":
                            app._basses[3] = progress;
                            break;
                        case "04":
                            Log.v(LOG_TAG, "动态低音滑块：低音声场");
                            break;
                        case "05":
                            app._basses[0] = progress;
                            app._basses[1] = progress;
                            break;
                        case "06":
                            app._basses[2] = progress;
                            app._basses[3] = progress;
                            break;
                    }
                    break;

                // The five bands of the btn_subw_eq panel reuse band codes "00" to "04" and the
                // same row update as the main bars. With ch_eq "04" they write row 4.
                case R.id.vsb_eq1_subw:
                    MySeekBarChange("00", tv_eq1_subw, sub_progress);
                    judgeCHToUpdateArray(0, sub_progress);
                    break;
                case R.id.vsb_eq2_subw:
                    MySeekBarChange("01", tv_eq2_subw, sub_progress);
                    judgeCHToUpdateArray(1, sub_progress);
                    break;
                case R.id.vsb_eq3_subw:
                    MySeekBarChange("02", tv_eq3_subw, sub_progress);
                    judgeCHToUpdateArray(2, sub_progress);
                    break;
                case R.id.vsb_eq4_subw:
                    MySeekBarChange("03", tv_eq4_subw, sub_progress);
                    judgeCHToUpdateArray(3, sub_progress);
                    break;
                case R.id.vsb_eq5_subw:
                    MySeekBarChange("04", tv_eq5_subw, sub_progress);
                    judgeCHToUpdateArray(4, sub_progress);
                    break;
                // Sends the logarithmic value, not the raw progress. It always stores into
                // _basses[4], which is the row showEQProgressWithLimit(4) reads back.
                case R.id.sb_limit:
                    order = "07";
                    MySeekBarChange(ch_eq, tv_limit, bass_subw_progress);
                    app._basses[4] = bass_subw_progress;
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        // Writes the gain into column i of the rows picked by ch_eq: one row for "00" to "04",
        // rows 0 and 1 for "05", rows 2 and 3 for "06". Any other code writes nothing. This runs
        // even while sendcan is 1. So when a joined pair is loaded, every bar whose position
        // changes writes the shown row's value into both rows of the pair.
        private void judgeCHToUpdateArray(int i, int progress) {
            switch (ch_eq) {
                case "00":
                    app._boosts[0][i] = progress;
                    Log.v(LOG_TAG, "_boosts[0][0]:" + app._boosts[0][0]);
                    break;
                case "01":
                    app._boosts[1][i] = progress;
                    Log.v(LOG_TAG, "_boosts[1][0]:" + app._boosts[1][0]);
                    break;
                case "02":
                    app._boosts[2][i] = progress;
                    break;
                case "03":
                    app._boosts[3][i] = progress;
                    break;
                case "04":
                    app._boosts[4][i] = progress;
                    break;
                case "05":
                    app._boosts[0][i] = progress;
                    app._boosts[1][i] = progress;
                    break;
                case "06":
                    app._boosts[2][i] = progress;
                    app._boosts[3][i] = progress;
                    break;
            }

        }
    };

    /**
     * A long press on a single button of the first two pairs opens the merge dialog for that pair,
     * and a long press on a joined button opens the split dialog. Both buttons of a pair pass the
     * same arguments, so either one merges the same pair.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.btn_ch1:
                    alertWindow(btn_ch1.getText().toString(), btn_ch2.getText().toString(), "00", "01",
                            btn_ch1_ch2_joint, btn_ch1, btn_ch2);
                    break;
                case R.id.btn_ch2:
                    alertWindow(btn_ch1.getText().toString(), btn_ch2.getText().toString(), "00", "01",
                            btn_ch1_ch2_joint, btn_ch1, btn_ch2);
                    break;
                case R.id.btn_ch3:
                    alertWindow(btn_ch3.getText().toString(), btn_ch4.getText().toString(), "02", "03",
                            btn_ch3_ch4_joint, btn_ch3, btn_ch4);
                    break;
                case R.id.btn_ch4:
                    alertWindow(btn_ch3.getText().toString(), btn_ch4.getText().toString(), "02", "03",
                            btn_ch3_ch4_joint, btn_ch3, btn_ch4);
                    break;
                case R.id.btn_ch1_ch2_eq:
                    // Joined buttons pass their pair index, 0 or 1, to the split dialog.
                    alertWindow(0);
                    break;
                case R.id.btn_ch3_ch4_eq:
                    alertWindow(1);
                    break;
            }
            // Returning false leaves the long press unconsumed, so the view's normal click
            // handling can still follow when the touch ends.
            return false;
        }
    };

    /**
     * Routes by view id, so onCreate and the dialogs can also call onClick directly with a button
     * to select a channel.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override

        public void onClick(View view) {
            switch (view.getId()) {
                // Only switches the label text between Joint and Cancel. The merge dialog sets it
                // back to Joint.
                case R.id.tv_joint_eq:
                    if (tv_joint.getText().toString().equals("Joint")) {
                        tv_joint.setText("Cancel");
                    } else {
                        tv_joint.setText("Joint");
                    }
                    break;
                // f0 labels pass kind 0 and their band code; the Q labels below pass kind 1.
                case R.id.tv_f01:
                    alertEditText(tv_f01, 0, "00");
                    break;
                case R.id.tv_f02:
                    alertEditText(tv_f02, 0, "01");
                    break;
                case R.id.tv_f03:
                    alertEditText(tv_f03, 0, "02");
                    break;
                case R.id.tv_f04:
                    alertEditText(tv_f04, 0, "03");
                    break;
                case R.id.tv_f05:
                    alertEditText(tv_f05, 0, "04");
                    break;
                case R.id.tv_f06:
                    alertEditText(tv_f06, 0, "05");
                    break;
                case R.id.tv_f07:
                    alertEditText(tv_f07, 0, "06");
                    break;
                case R.id.tv_q1:
                    alertEditText(tv_q1, 1, "00");
                    break;
                case R.id.tv_q2:
                    alertEditText(tv_q2, 1, "01");
                    break;
                case R.id.tv_q3:
                    alertEditText(tv_q3, 1, "02");
                    break;
                case R.id.tv_q4:
                    alertEditText(tv_q4, 1, "03");
                    break;
                case R.id.tv_q5:
                    alertEditText(tv_q5, 1, "04");
                    break;
                case R.id.tv_q6:
                    alertEditText(tv_q6, 1, "05");
                    break;
                case R.id.tv_q7:
                    alertEditText(tv_q7, 1, "06");
                    break;
                // Labels of the btn_subw_eq panel reuse band codes "00" to "04". The row they
                // write is chosen by ch_eq, which is "04" while that panel is shown.
                case R.id.tv_f01_subw:
                    alertEditText(tv_f01_subw, 0, "00");
                    break;
                case R.id.tv_f02_subw:
                    alertEditText(tv_f02_subw, 0, "01");
                    break;
                case R.id.tv_f03_subw:
                    alertEditText(tv_f03_subw, 0, "02");
                    break;
                case R.id.tv_f04_subw:
                    alertEditText(tv_f04_subw, 0, "03");
                    break;
                case R.id.tv_f05_subw:
                    alertEditText(tv_f05_subw, 0, "04");
                    break;
                case R.id.tv_q1_subw:
                    alertEditText(tv_q1_subw, 1, "00");
                    break;
                case R.id.tv_q2_subw:
                    alertEditText(tv_q2_subw, 1, "01");
                    break;
                case R.id.tv_q3_subw:
                    alertEditText(tv_q3_subw, 1, "02");
                    break;
                case R.id.tv_q4_subw:
                    alertEditText(tv_q4_subw, 1, "03");
                    break;
                case R.id.tv_q5_subw:
                    alertEditText(tv_q5_subw, 1, "04");
                    break;
                // Each channel case keeps this order: set ch_eq, load the stored values with
                // sending muted, mark the button, then switch panels. ch_eq must come first,
                // because the slider callbacks fired during loading read it.
                case R.id.btn_ch2:
                    ch_eq = "01";
                    showEQProgress(1);
                    btnTextColor(btn_ch2);
                    hiddenSubWView();
                    break;
                case R.id.btn_ch1:
                    ch_eq = "00";
                    showEQProgress(0);
                    btnTextColor(btn_ch1);
                    hiddenSubWView();
                    break;
                case R.id.btn_ch4:
                    ch_eq = "03";
                    showEQProgress(3);
                    btnTextColor(btn_ch4);
                    hiddenSubWView();
                    break;
                case R.id.btn_ch3:
                    ch_eq = "02";
                    showEQProgress(2);
                    btnTextColor(btn_ch3);
                    hiddenSubWView();
                    break;
                case R.id.btn_subw_eq:
                    ch_eq = "04";
                    showEQProgressWithLimit(4);
                    btnTextColor(btn_subw_eq);
                    showSubWView();
                    break;
                // A joined pair shows the row recorded in ch_index_joint. ch_eq "05" or "06" makes
                // later edits write both rows of the pair.
                case R.id.btn_ch1_ch2_eq:
                    ch_eq = "05";
                    showEQProgress(ch_index_joint[0]);
                    btnTextColor(btn_ch1_ch2_joint);
                    hiddenSubWView();
                    break;
                case R.id.btn_ch3_ch4_eq:
                    ch_eq = "06";
                    showEQProgress(ch_index_joint[1]);
                    btnTextColor(btn_ch3_ch4_joint);
                    hiddenSubWView();
                    break;

            }
        }

        // Opens a dialog to edit one band's f0 (kind 0) or Q (kind 1). The band code goes into
        // seekbar_num at once. The OK handler checks the input, stores it through update, sends
        // one frame, and only then copies the typed text to the label.
        private void alertEditText(final TextView textView, final int f0_or_q, String seekBarNum) {
            seekbar_num = seekBarNum;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View promptsView = layoutInflater.inflate(R.layout.prompts, null);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);//用Builder这个方法创建对象
            alertDialogBuilder.setView(promptsView);
            final EditText userInput = (EditText) promptsView
                    .findViewById(R.id.editTextDialogUserInput);

            // Starts from the label text, with the cursor at its end.
            userInput.setText(textView.getText().toString());
            // Puts the cursor after the current text, so typing appends to the shown value.
            userInput.setSelection(userInput.getText().length());


            // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // An empty field sends nothing and keeps the dialog open
                                    // through canCloseDialog(false).
                                    if (TextUtils.isEmpty(userInput.getText())) {
                                        toastRunOnUi("can not empty");
                                        canCloseDialog(dialog, false);
                                    } else {
                                        switch (f0_or_q) {
                                            case 0:
                                                try{
                                                    // Double.valueOf throws NumberFormatException on
                                                    // text that is not a number. The catch below handles
                                                    // it.
                                                    double FX = Double.valueOf(userInput.getText().toString());

                                                    // Accepts 20 to 20000 inclusive. 20 and 20000 pass;
                                                    // 19.9 and 20000.1 are refused and keep the dialog
                                                    // open.
                                                    if (!(FX > 20000) && !(FX < 20)) {
                                                        // Must be set before MyF0AndQSend runs, because that
                                                        // method reads it to decide whether to scale the
                                                        // value.
                                                        order = "02";
                                                        update(FX, app._f0s);
                                                        MyF0AndQSend(FX);
                                                    } else {
                                                        toastRunOnUi("Type in 20~20000");
                                                        canCloseDialog(dialog, false);
                                                        return;
                                                    }
                                                }catch (NumberFormatException e){
                                                    e.printStackTrace();
                                                    // Text that is no number is refused like a
                                                    // value out of range.
                                                    toastRunOnUi("Type in 20~20000");
                                                    canCloseDialog(dialog, false);
                                                    return;
                                                }


                                                break;
                                            case 1:
                                                try{
                                                    double QX = Double.valueOf(userInput.getText().toString());
                                                    // Accepts 0.3 to 9.9 inclusive. 0.29 or 10 is
                                                    // refused and keeps the dialog open.
                                                    if (!(QX > 9.9) && !(QX < 0.3)) {
                                                        order = "03";
                                                        update(QX, app._qs);
                                                        MyF0AndQSend(QX);
                                                    } else {
                                                        toastRunOnUi("Type in 0.3~9.9");
                                                        canCloseDialog(dialog, false);
                                                        return;
                                                    }
                                                }catch (NumberFormatException e){
                                                    e.printStackTrace();
                                                    toastRunOnUi("Type in 0.3~9.9");
                                                    canCloseDialog(dialog, false);
                                                    return;
                                                }

                                                break;
                                        }
                                        // The label gets the text as typed, so 1000.5 shows as
                                        // 1000.5 here. Later, showEQProgress prints the stored f0
                                        // cast to int, which is 1000.
                                        textView.setText(userInput.getText());
                                        // Sets the flag back to true after an earlier refusal may
                                        // have cleared it, so this click closes the dialog.
                                        canCloseDialog(dialog, true);
                                    }
                                }

                                // Q values are sent in thousandths and f0 values as whole numbers,
                                // both truncated toward zero: Q 2.5 becomes 2500 (0x09C4), and f0
                                // 1000.9 becomes 1000. The int is split into four bytes, lowest
                                // first, so 2500 becomes C4 09 00 00. The frame is AA, ch_eq,
                                // order, seekbar_num, the bytes, BB.
                                private void MyF0AndQSend(double FX) {
                                    int data;
                                    if (order.equals("03")) {
                                        FX = FX * 1000;
                                        data = (int) FX;
                                    } else {
                                        data = (int) FX;
                                    }
                                    byte[] bytes = {(byte) (data & 0xff), (byte) ((data >> 8) & 0xff), (byte) ((data >> 16) & 0xff), (byte) ((data >> 24) & 0xff)};
                                    sendData(TransUtils.hexStringToBytes("AA" + ch_eq + order + seekbar_num + TransUtils.Bytes2Hex(bytes, 4) + "BB"));

                                }

                                // Picks the rows to write from ch_eq, just as judgeCHToUpdateArray
                                // does for gains: one row for "00" to "04", both rows of a pair
                                // for "05" and "06".
                                private void update(double f0, double[][] f0s) {
                                    switch (ch_eq) {
                                        case "00":
                                            updateF0OrQList(0, f0, f0s);
                                            break;
                                        case "01":
                                            updateF0OrQList(1, f0, f0s);
                                            break;
                                        case "02":
                                            updateF0OrQList(2, f0, f0s);
                                            break;
                                        case "03":
                                            updateF0OrQList(3, f0, f0s);
                                            break;
                                        case "04":
                                            updateF0OrQList(4, f0, f0s);
                                            break;
                                        case "05":
                                            updateF0OrQList(0, f0, f0s);
                                            updateF0OrQList(1, f0, f0s);
                                            break;
                                        case "06":
                                            updateF0OrQList(2, f0, f0s);
                                            updateF0OrQList(3, f0, f0s);
                                            break;
                                    }
                                }

                                // Writes column seekbar_num of row i, so code "03" writes
                                // fx[i][3]. Codes outside "00" to "06" write nothing.
                                private void updateF0OrQList(int i, double f, double[][] fx) {
                                    switch (seekbar_num) {
                                        case "00":
                                            fx[i][0] = f;
                                            break;
                                        case "01":
                                            fx[i][1] = f;
                                            break;
                                        case "02":
                                            fx[i][2] = f;
                                            break;
                                        case "03":
                                            fx[i][3] = f;
                                            break;
                                        case "04":
                                            fx[i][4] = f;
                                            break;
                                        case "05":
                                            fx[i][5] = f;
                                            break;
                                        case "06":
                                            fx[i][6] = f;
                                            break;
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                // Cancels the dialog and sets the reflected flag back to true.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    canCloseDialog(dialog, true);
                                }
                            });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }

        // Shows the five-band panel and hides the bass panel. INVISIBLE keeps each layout's space,
        // so the screen does not reflow when panels switch.
        private void showSubWView() {
            linearLayout_subw.setVisibility(View.VISIBLE);
            linearLayout_bass.setVisibility(View.INVISIBLE);
        }

        private void hiddenSubWView() {
            linearLayout_subw.setVisibility(View.INVISIBLE);
            linearLayout_bass.setVisibility(View.VISIBLE);
        }

        // Finds the private mShowing field declared on the superclass of the dialog's runtime
        // class by reflection, and writes fill into it. Any failure, such as the field not
        // existing on that class, is caught and printed, and then the call changes nothing.
        private void canCloseDialog(DialogInterface dialog, boolean fill) {
            try {
                Field field = dialog.getClass().getSuperclass().
                        getDeclaredField("mShowing");
                field.setAccessible(true);
                // 将mShowing设为false时，点击按钮后对话框不会关闭
                field.set(dialog, fill);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads row i of the App arrays into the main panel. sendcan stays 1 for the whole body,
        // so the slider callbacks fired by setProgress send no frames; it is cleared at the end.
        // Bars get gain + 12, labels get the raw gain, f0 labels get the value cast to int, and Q
        // labels get the full double.
        private void showEQProgress(int i) {
            sendcan = 1;
            vsb_eq1.setProgress(app._boosts[i][0] + 12);
            tv_eq1.setText(String.valueOf(app._boosts[i][0]));
            vsb_eq2.setProgress(app._boosts[i][1] + 12);
            tv_eq2.setText(String.valueOf(app._boosts[i][1]));
            vsb_eq3.setProgress(app._boosts[i][2] + 12);
            tv_eq3.setText(String.valueOf(app._boosts[i][2]));
            vsb_eq4.setProgress(app._boosts[i][3] + 12);
            tv_eq4.setText(String.valueOf(app._boosts[i][3]));
            vsb_eq5.setProgress(app._boosts[i][4] + 12);
            tv_eq5.setText(String.valueOf(app._boosts[i][4]));
            vsb_eq6.setProgress(app._boosts[i][5] + 12);
            tv_eq6.setText(String.valueOf(app._boosts[i][5]));
            vsb_eq7.setProgress(app._boosts[i][6] + 12);
            tv_eq7.setText(String.valueOf(app._boosts[i][6]));
            // The bass bar takes the stored value directly, with no offset and no log mapping.
            sb_bass.setProgress(app._basses[i]);
            tv_bass.setText(String.valueOf(app._basses[i]));

            tv_f01.setText(String.valueOf((int) app._f0s[i][0]));
            tv_f02.setText(String.valueOf((int) app._f0s[i][1]));
            tv_f03.setText(String.valueOf((int) app._f0s[i][2]));
            tv_f04.setText(String.valueOf((int) app._f0s[i][3]));
            tv_f05.setText(String.valueOf((int) app._f0s[i][4]));
            tv_f06.setText(String.valueOf((int) app._f0s[i][5]));
            tv_f07.setText(String.valueOf((int) app._f0s[i][6]));

            tv_q1.setText(String.valueOf(app._qs[i][0]));
            tv_q2.setText(String.valueOf(app._qs[i][1]));
            tv_q3.setText(String.valueOf(app._qs[i][2]));
            tv_q4.setText(String.valueOf(app._qs[i][3]));
            tv_q5.setText(String.valueOf(app._qs[i][4]));
            tv_q6.setText(String.valueOf(app._qs[i][5]));
            tv_q7.setText(String.valueOf(app._qs[i][6]));
            sendcan = 0;
        }

        // Works like showEQProgress, but for the five-band panel, and it also sets the limit bar.
        // Like showEQProgress, it mutes sending during the body.
        private void showEQProgressWithLimit(int i) {
            sendcan = 1;
            vsb_eq1_subw.setProgress(app._boosts[i][0] + 12);
            tv_eq1_subw.setText(String.valueOf(app._boosts[i][0]));
            vsb_eq2_subw.setProgress(app._boosts[i][1] + 12);
            tv_eq2_subw.setText(String.valueOf(app._boosts[i][1]));
            vsb_eq3_subw.setProgress(app._boosts[i][2] + 12);
            tv_eq3_subw.setText(String.valueOf(app._boosts[i][2]));
            vsb_eq4_subw.setProgress(app._boosts[i][3] + 12);
            tv_eq4_subw.setText(String.valueOf(app._boosts[i][3]));
            vsb_eq5_subw.setProgress(app._boosts[i][4] + 12);
            tv_eq5_subw.setText(String.valueOf(app._boosts[i][4]));

            // Inverse of the log mapping in onProgressChanged. Stored -96 gives e^0 - 1 = 0.
            // Stored -47 gives e^(49/21) ≈ 10.31, minus 1, truncated to 9, which maps back to -47.
            sb_limit.setProgress((int) (Math.pow(2.718281828, (app._basses[i] + 96) / 21.0) - 1));
            tv_limit.setText(String.valueOf(app._basses[i]));


            tv_f01_subw.setText(String.valueOf((int) app._f0s[i][0]));
            tv_f02_subw.setText(String.valueOf((int) app._f0s[i][1]));
            tv_f03_subw.setText(String.valueOf((int) app._f0s[i][2]));
            tv_f04_subw.setText(String.valueOf((int) app._f0s[i][3]));
            tv_f05_subw.setText(String.valueOf((int) app._f0s[i][4]));


            tv_q1_subw.setText(String.valueOf(app._qs[i][0]));
            tv_q2_subw.setText(String.valueOf(app._qs[i][1]));
            tv_q3_subw.setText(String.valueOf(app._qs[i][2]));
            tv_q4_subw.setText(String.valueOf(app._qs[i][3]));
            tv_q5_subw.setText(String.valueOf(app._qs[i][4]));
            sendcan = 0;
        }
    };

    /**
     * Order matters here. Views and listeners are wired first, channel labels are set, saved merge
     * state is restored from App, a channel is selected by replaying a click, and only then is
     * SENDCAN set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_eq);
        // All per-channel values are read from and written to this App instance, so it is what
        // showEQProgress loads from.
        app = App.getInstance();

        // Detached placeholders, so that btnTextColor and the merge dialog's Cancel have an object
        // to act on before the user selects anything.
        selectedBtn = new Button(context);
        selectedSwi = new Switch(context);
        borderRelativeLayout = (BorderRelativeLayout) findViewById(R.id.layout_joint_eq);
        borderRelativeLayout.setVisibility(View.INVISIBLE);

        tv_joint = (TextView) findViewById(R.id.tv_joint_eq);
        tv_joint.setOnClickListener(onClickListener);

        ch1_ch2Switch = (Switch) findViewById(R.id.sw_ch1_ch2);
        ch1_ch2Switch.setOnCheckedChangeListener(onCheckedChangeListener);
        ch3_ch4Switch = (Switch) findViewById(R.id.sw_ch3_ch4);
        ch3_ch4Switch.setOnCheckedChangeListener(onCheckedChangeListener);
        ch5_ch6Switch = (Switch) findViewById(R.id.sw_ch5_ch6);
        ch5_ch6Switch.setOnCheckedChangeListener(onCheckedChangeListener);
        ch7_ch8Switch = (Switch) findViewById(R.id.sw_ch7_ch8);
        ch7_ch8Switch.setOnCheckedChangeListener(onCheckedChangeListener);

        // Joined buttons start hidden. The restore loop below shows the first two when their saved
        // state says so.
        btn_ch1_ch2_joint = (Button) findViewById(R.id.btn_ch1_ch2_eq);
        btn_ch1_ch2_joint.setVisibility(View.INVISIBLE);
        btn_ch1_ch2_joint.setOnClickListener(onClickListener);
        btn_ch1_ch2_joint.setOnLongClickListener(onLongClickListener);
        btn_ch3_ch4_joint = (Button) findViewById(R.id.btn_ch3_ch4_eq);
        btn_ch3_ch4_joint.setVisibility(View.INVISIBLE);
        btn_ch3_ch4_joint.setOnClickListener(onClickListener);
        btn_ch3_ch4_joint.setOnLongClickListener(onLongClickListener);
        btn_ch5_ch6_joint = (Button) findViewById(R.id.btn_ch5_ch6_eq);
        btn_ch5_ch6_joint.setVisibility(View.INVISIBLE);
        btn_ch5_ch6_joint.setOnClickListener(onClickListener);
        btn_ch7_ch8_joint = (Button) findViewById(R.id.btn_ch7_ch8_eq);
        btn_ch7_ch8_joint.setVisibility(View.INVISIBLE);
        btn_ch7_ch8_joint.setOnClickListener(onClickListener);

        vsb_eq1 = (VerticalSeekBar) findViewById(R.id.vsb_eq1);
        vsb_eq1.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq2 = (VerticalSeekBar) findViewById(R.id.vsb_eq2);
        vsb_eq2.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq3 = (VerticalSeekBar) findViewById(R.id.vsb_eq3);
        vsb_eq3.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq4 = (VerticalSeekBar) findViewById(R.id.vsb_eq4);
        vsb_eq4.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq5 = (VerticalSeekBar) findViewById(R.id.vsb_eq5);
        vsb_eq5.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq6 = (VerticalSeekBar) findViewById(R.id.vsb_eq6);
        vsb_eq6.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq7 = (VerticalSeekBar) findViewById(R.id.vsb_eq7);
        vsb_eq7.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_bass = (SeekBar) findViewById(R.id.sb_bass);
        sb_bass.setOnSeekBarChangeListener(seekBarChangeListener);

        tv_eq1 = (TextView) findViewById(R.id.tv_eq1);
        tv_eq2 = (TextView) findViewById(R.id.tv_eq2);
        tv_eq3 = (TextView) findViewById(R.id.tv_eq3);
        tv_eq4 = (TextView) findViewById(R.id.tv_eq4);
        tv_eq5 = (TextView) findViewById(R.id.tv_eq5);
        tv_eq6 = (TextView) findViewById(R.id.tv_eq6);
        tv_eq7 = (TextView) findViewById(R.id.tv_eq7);
        tv_bass = (TextView) findViewById(R.id.tv_bass_sb);
        tv_f01 = (TextView) findViewById(R.id.tv_f01);
        tv_f01.setOnClickListener(onClickListener);
        tv_f02 = (TextView) findViewById(R.id.tv_f02);
        tv_f02.setOnClickListener(onClickListener);
        tv_f03 = (TextView) findViewById(R.id.tv_f03);
        tv_f03.setOnClickListener(onClickListener);
        tv_f04 = (TextView) findViewById(R.id.tv_f04);
        tv_f04.setOnClickListener(onClickListener);
        tv_f05 = (TextView) findViewById(R.id.tv_f05);
        tv_f05.setOnClickListener(onClickListener);
        tv_f06 = (TextView) findViewById(R.id.tv_f06);
        tv_f06.setOnClickListener(onClickListener);
        tv_f07 = (TextView) findViewById(R.id.tv_f07);
        tv_f07.setOnClickListener(onClickListener);
        tv_q1 = (TextView) findViewById(R.id.tv_q1);
        tv_q1.setOnClickListener(onClickListener);
        tv_q2 = (TextView) findViewById(R.id.tv_q2);
        tv_q2.setOnClickListener(onClickListener);
        tv_q3 = (TextView) findViewById(R.id.tv_q3);
        tv_q3.setOnClickListener(onClickListener);
        tv_q4 = (TextView) findViewById(R.id.tv_q4);
        tv_q4.setOnClickListener(onClickListener);
        tv_q5 = (TextView) findViewById(R.id.tv_q5);
        tv_q5.setOnClickListener(onClickListener);
        tv_q6 = (TextView) findViewById(R.id.tv_q6);
        tv_q6.setOnClickListener(onClickListener);
        tv_q7 = (TextView) findViewById(R.id.tv_q7);
        tv_q7.setOnClickListener(onClickListener);
        linearLayout_bass = (LinearLayout) findViewById(R.id.layout_bassView);
        linearLayout_subw = (LinearLayout) findViewById(R.id.layout_subwView);

        vsb_eq1_subw = (VerticalSeekBar) findViewById(R.id.vsb_eq1_subw);
        vsb_eq1_subw.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq2_subw = (VerticalSeekBar) findViewById(R.id.vsb_eq2_subw);
        vsb_eq2_subw.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq3_subw = (VerticalSeekBar) findViewById(R.id.vsb_eq3_subw);
        vsb_eq3_subw.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq4_subw = (VerticalSeekBar) findViewById(R.id.vsb_eq4_subw);
        vsb_eq4_subw.setOnSeekBarChangeListener(seekBarChangeListener);
        vsb_eq5_subw = (VerticalSeekBar) findViewById(R.id.vsb_eq5_subw);
        vsb_eq5_subw.setOnSeekBarChangeListener(seekBarChangeListener);
        sb_limit = (SeekBar) findViewById(R.id.sb_limit);
        sb_limit.setOnSeekBarChangeListener(seekBarChangeListener);

        tv_eq1_subw = (TextView) findViewById(R.id.tv_eq1_subw);
        tv_eq2_subw = (TextView) findViewById(R.id.tv_eq2_subw);
        tv_eq3_subw = (TextView) findViewById(R.id.tv_eq3_subw);
        tv_eq4_subw = (TextView) findViewById(R.id.tv_eq4_subw);
        tv_eq5_subw = (TextView) findViewById(R.id.tv_eq5_subw);
        tv_limit = (TextView) findViewById(R.id.tv_limit_sb);
        tv_f01_subw = (TextView) findViewById(R.id.tv_f01_subw);
        tv_f01_subw.setOnClickListener(onClickListener);
        tv_f02_subw = (TextView) findViewById(R.id.tv_f02_subw);
        tv_f02_subw.setOnClickListener(onClickListener);
        tv_f03_subw = (TextView) findViewById(R.id.tv_f03_subw);
        tv_f03_subw.setOnClickListener(onClickListener);
        tv_f04_subw = (TextView) findViewById(R.id.tv_f04_subw);
        tv_f04_subw.setOnClickListener(onClickListener);
        tv_f05_subw = (TextView) findViewById(R.id.tv_f05_subw);
        tv_f05_subw.setOnClickListener(onClickListener);
        tv_q1_subw = (TextView) findViewById(R.id.tv_q1_subw);
        tv_q1_subw.setOnClickListener(onClickListener);
        tv_q2_subw = (TextView) findViewById(R.id.tv_q2_subw);
        tv_q2_subw.setOnClickListener(onClickListener);
        tv_q3_subw = (TextView) findViewById(R.id.tv_q3_subw);
        tv_q3_subw.setOnClickListener(onClickListener);
        tv_q4_subw = (TextView) findViewById(R.id.tv_q4_subw);
        tv_q4_subw.setOnClickListener(onClickListener);
        tv_q5_subw = (TextView) findViewById(R.id.tv_q5_subw);
        tv_q5_subw.setOnClickListener(onClickListener);

        btn_ch1 = (Button) findViewById(R.id.btn_ch1);
        btn_ch1.setOnClickListener(onClickListener);
        btn_ch1.setOnLongClickListener(onLongClickListener);
        btn_ch2 = (Button) findViewById(R.id.btn_ch2);
        btn_ch2.setOnClickListener(onClickListener);
        btn_ch2.setOnLongClickListener(onLongClickListener);
        btn_ch3 = (Button) findViewById(R.id.btn_ch3);
        btn_ch3.setOnClickListener(onClickListener);
        btn_ch3.setOnLongClickListener(onLongClickListener);
        btn_ch4 = (Button) findViewById(R.id.btn_ch4);
        btn_ch4.setOnClickListener(onClickListener);
        btn_ch4.setOnLongClickListener(onLongClickListener);
        btn_ch5 = (Button) findViewById(R.id.btn_ch5);
        btn_ch5.setOnClickListener(onClickListener);
        btn_ch6 = (Button) findViewById(R.id.btn_ch6);
        btn_ch6.setOnClickListener(onClickListener);
        btn_ch7 = (Button) findViewById(R.id.btn_ch7);
        btn_ch7.setOnClickListener(onClickListener);
        btn_ch8 = (Button) findViewById(R.id.btn_ch8);
        btn_ch8.setOnClickListener(onClickListener);
        btn_subw_eq = (Button) findViewById(R.id.btn_subw_eq);
        btn_subw_eq.setOnClickListener(onClickListener);

        buttons = new Button[]{btn_ch1, btn_ch2, btn_ch3, btn_ch4, btn_ch5, btn_ch6, btn_ch7, btn_ch8};
        for (int i = 0; i < 8; i++) {
            buttons[i].setTextColor(buttons[i].getResources().getColor(R.color.white));
        }
        // These labels are set before the joined labels below are rebuilt from them.
        btn_ch1.setText("FR");
        btn_ch2.setText("FL");
        btn_ch3.setText("RR");
        btn_ch4.setText("RL");

        textViews = new TextView[]{tv_eq1, tv_eq2, tv_eq3, tv_eq4, tv_eq5, tv_eq6, tv_eq7, tv_f01, tv_f02, tv_f03,
                tv_f04, tv_f05, tv_f06, tv_f07, tv_q1, tv_q2, tv_q3, tv_q4, tv_q5, tv_q6, tv_q7, tv_bass};
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        switches = new Switch[]{ch1_ch2Switch, ch3_ch4Switch, ch5_ch6Switch, ch7_ch8Switch};
        buttons_joint = new Button[]{btn_ch1_ch2_joint, btn_ch3_ch4_joint};

        // Only the first two pairs have saved merge state. A joined button is shown with its saved
        // name when eqSwitchState is true.
        for (int i = 0; i < 2; i++) {
            if (app.eqSwitchState[i]) {
                Log.d(LOG_TAG, "判断：" + app.eqSwitchState[i]);
                buttons_joint[i].setText(app.jointBtnName_eq[i]);
                buttons_joint[i].setVisibility(View.VISIBLE);
                buttons_joint[i].setTextColor(buttons_joint[i].getResources().getColor(R.color.white));
            } else {
                buttons_joint[i].setVisibility(View.INVISIBLE);
            }
        }

        // When the first pair is joined, both single buttons are hidden and the label is rebuilt
        // with the kept channel first. A saved name starting with FR gives "FR Cover FL"; any
        // other name gives "FL Cover FR".
        switch (btn_ch1_ch2_joint.getVisibility()) {
            case View.VISIBLE:
                btn_ch1.setVisibility(View.INVISIBLE);
                btn_ch2.setVisibility(View.INVISIBLE);

                // substring(0, 2) needs at least two characters in the label, or it throws
                // StringIndexOutOfBoundsException.
                if (btn_ch1_ch2_joint.getText().toString().substring(0, 2).equals("FR")) {
                    btn_ch1_ch2_joint.setText(btn_ch1.getText() + " Cover " + btn_ch2.getText());
                } else {
                    btn_ch1_ch2_joint.setText(btn_ch2.getText() + " Cover " + btn_ch1.getText());
                }
                break;
        }
        // Same rebuild for the second pair. A name starting with RR gives "RR Cover RL"; any other
        // name gives "RL Cover RR".
        switch (btn_ch3_ch4_joint.getVisibility()) {
            case View.VISIBLE:
                btn_ch3.setVisibility(View.INVISIBLE);
                btn_ch4.setVisibility(View.INVISIBLE);

                if (btn_ch3_ch4_joint.getText().toString().substring(0, 2).equals("RR")) {
                    btn_ch3_ch4_joint.setText(btn_ch3.getText() + " Cover " + btn_ch4.getText());
                } else {
                    btn_ch3_ch4_joint.setText(btn_ch4.getText() + " Cover " + btn_ch3.getText());
                }
                break;
        }

        // The first two characters of each joined label choose the row it shows. Other prefixes
        // leave the slot at its earlier value, which is 0 for a new array.
        switch (btn_ch1_ch2_joint.getText().toString().substring(0, 2)) {
            case "FR":
                ch_index_joint[0] = 0;
                break;
            case "FL":
                ch_index_joint[0] = 1;
                break;
        }
        switch (btn_ch3_ch4_joint.getText().toString().substring(0, 2)) {
            case "RR":
                ch_index_joint[1] = 2;
                break;
            case "RL":
                ch_index_joint[1] = 3;
                break;
        }


        // On the first load eqLoadbtn is 1 and btn_ch1 is selected. Otherwise the button last
        // stored by btnTextColor is replayed. Because onClick routes by id, the matching button of
        // this activity is the one that gets marked.
        if (app.eqLoadbtn == 1) {
            Log.d(LOG_TAG, "app.lastBtn_eq==null");
            onClickListener.onClick(btn_ch1);
        } else {
            Log.d(LOG_TAG, "lastBtn_eq");
            onClickListener.onClick(app.lastBtn_eq);
        }
        // Set only after the initial selection, so nothing before this point can open the merge
        // dialog. Clearing sendcan lets slider moves send.
        SENDCAN = true;
        app.eqLoadbtn = 0;
        sendcan = 0;
    }

    /**
     * Writes the frame to the BLE device held by the App manager when it exists and is connected.
     * Otherwise it shows "No Connect" and drops the frame; nothing is queued or retried.
     */
    private void sendData(byte[] bs) {
        CubicBLEDevice cubicBLEDevice = app.manager.cubicBLEDevice;
        if (cubicBLEDevice != null && cubicBLEDevice.isConnected()) {
            Log.v(LOG_TAG, "你要发送的数据为:" + bs);
            cubicBLEDevice.writeValue(bs);
        } else {
            toastRunOnUi("No Connect");
        }
    }

    /**
     * Sends one gain, bass or limit value. While sendcan is 1 it only logs and leaves the label
     * and seekbar_num alone. Otherwise it sets the band code and the label, then frames ix the
     * same way MyF0AndQSend does. A gain of -3 goes out as FD FF FF FF, its two's-complement bytes
     * lowest first.
     */
    private void MySeekBarChange(String sb_num, TextView tv_eq_subw, int ix) {
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");
            seekbar_num = sb_num;
            tv_eq_subw.setText(String.valueOf(ix));
            byte[] bytes = {(byte) (ix & 0xff), (byte) ((ix >> 8) & 0xff), (byte) ((ix >> 16) & 0xff), (byte) ((ix >> 24) & 0xff)};
            sendData(TransUtils.hexStringToBytes("AA" + ch_eq + order + seekbar_num + TransUtils.Bytes2Hex(bytes, 4) + "BB"));

        }
    }

    /**
     * Marks btn as selected and the previous button as normal, and records btn in App.lastBtn_eq
     * for the next onCreate. Resources.getDrawable(int, Theme) needs API 21, which is why the
     * method has the annotation. Clicking the button that is already selected only reapplies its
     * background.
     */
    @TargetApi(21)
    public void btnTextColor(Button btn) {
        if (btn != selectedBtn) {
            selectedBtn.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal, null));
            btn.setBackground(getResources().getDrawable(R.drawable.btn_bg_selected, null));
            selectedBtn = btn;
            app.lastBtn_eq = selectedBtn;
        } else {
            selectedBtn.setBackground(getResources().getDrawable(R.drawable.btn_bg_selected, null));
        }
    }

    /**
     * Split dialog for pair i: 0 is btn_ch1/btn_ch2 and 1 is btn_ch3/btn_ch4. OK hides the joined
     * button, shows the pair, selects its first button by replaying a click, and clears
     * eqSwitchState[i]. Both rows keep the equal values copied at merge time, and no frame is
     * sent.
     */
    private void alertWindow(final int i) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Separate EQ")
                .setMessage("Press OK to Separate")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i1) {
                        switch (i) {
                            case 0:
                                btn_ch1_ch2_joint.setVisibility(View.INVISIBLE);
                                btn_ch1.setVisibility(View.VISIBLE);
                                btn_ch2.setVisibility(View.VISIBLE);
                                onClickListener.onClick(btn_ch1);
                                break;
                            case 1:
                                btn_ch3_ch4_joint.setVisibility(View.INVISIBLE);
                                btn_ch3.setVisibility(View.VISIBLE);
                                btn_ch4.setVisibility(View.VISIBLE);
                                onClickListener.onClick(btn_ch3);
                                break;
                        }
                        app.eqSwitchState[i] = false;
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Tapping outside does not close the dialog; only OK or Cancel does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        }
    };

    /**
     * Merge dialog for one pair, shown only once SENDCAN is true. ch_f and ch_r are the two
     * buttons' labels, ch_f_order and ch_r_order their channel codes, btn the joined button, and
     * btn1 and btn2 the single buttons. Picking an item sends a merge frame, swaps which buttons
     * are visible, copies the kept channel's rows onto the other, updates ch_eq and
     * ch_index_joint, saves the state in App, and selects the joined button.
     */
    private void alertWindow(String ch_f, final String ch_r, final String ch_f_order, final String ch_r_order, final Button btn, final Button btn1, final Button btn2) {
        if (SENDCAN) {
            String strch_f = ch_f + " Cover " + ch_r;
            String strch_r = ch_r + " Cover " + ch_f;
            final String[] SENDORDER = new String[1];
            final String[] selectStrItem = new String[1];
            // Item 0 is "ch_r Cover ch_f" and item 1 is "ch_f Cover ch_r". The first name in the
            // chosen item is the channel whose values are kept.
            final String[] items = {strch_r, strch_f};
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Integrate Left and Right Channel");
            // Preselecting item 0 does not fire this listener; the user has to tap an item.
            alertBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Toast.makeText(context, items[i], Toast.LENGTH_SHORT).show();
                    selectStrItem[0] = items[i];
                    switch (i) {
                        case 0:
                            // The frame is AA, the kept channel's code, 0D, the other code, four
                            // zero bytes, then BB. For the first pair, item 0 "FL Cover FR" gives
                            // AA010D0000000000BB and item 1 gives AA000D0100000000BB.
                            SENDORDER[0] = "AA" + ch_r_order + "0D" + ch_f_order + "00000000BB";
                            break;
                        case 1:
                            SENDORDER[0] = "AA" + ch_f_order + "0D" + ch_r_order + "00000000BB";
                            break;
                    }

                    sendData(TransUtils.hexStringToBytes(SENDORDER[0]));
                    btn.setVisibility(View.VISIBLE);
                    btn1.setVisibility(View.INVISIBLE);
                    btn2.setVisibility(View.INVISIBLE);
                    tv_joint.setText("Joint");
                    // The first two characters name the kept channel. Its row is copied over the
                    // other row of the pair for all seven bands, and so is its bass value. Which
                    // case runs depends on the labels set in onCreate.
                    switch (selectStrItem[0].substring(0, 2)) {
                        case "FR":
                            for (int i1 = 0; i1 < 7; i1++) {
                                app._boosts[1][i1] = app._boosts[0][i1];
                                app._f0s[1][i1] = app._f0s[0][i1];
                                app._qs[1][i1] = app._qs[0][i1];
                                app._basses[1] = app._basses[0];
                            }
                            ch_eq = "05";
                            ch_index_joint[0] = 0;
                            app.jointBtnName_eq[0] = selectStrItem[0];
                            app.eqSwitchState[0] = true;
                            btn.setText("Front");
                            break;
                        case "FL":
                            for (int i1 = 0; i1 < 7; i1++) {
                                app._boosts[0][i1] = app._boosts[1][i1];
                                app._f0s[0][i1] = app._f0s[1][i1];
                                app._qs[0][i1] = app._qs[1][i1];
                                app._basses[0] = app._basses[1];
                            }
                            ch_eq = "05";
                            ch_index_joint[0] = 1;
                            app.jointBtnName_eq[0] = selectStrItem[0];
                            app.eqSwitchState[0] = true;
                            btn.setText("Front");
                            break;
                        case "RR":
                            for (int i2 = 0; i2 < 7; i2++) {
                                app._boosts[3][i2] = app._boosts[2][i2];
                                app._f0s[3][i2] = app._f0s[2][i2];
                                app._qs[3][i2] = app._qs[2][i2];
                                app._basses[3] = app._basses[2];
                            }
                            ch_eq = "06";
                            ch_index_joint[1] = 2;
                            app.jointBtnName_eq[1] = selectStrItem[0];
                            app.eqSwitchState[1] = true;
                            btn.setText("Rear");
                            break;
                        case "RL":
                            for (int i2 = 0; i2 < 7; i2++) {
                                app._boosts[2][i2] = app._boosts[3][i2];
                                app._f0s[2][i2] = app._f0s[3][i2];
                                app._qs[2][i2] = app._qs[3][i2];
                                app._basses[2] = app._basses[3];
                            }
                            ch_eq = "06";
                            ch_index_joint[1] = 3;
                            app.jointBtnName_eq[1] =selectStrItem[0];
                            app.eqSwitchState[1] = true;
                            btn.setText("Rear");
                            break;

                    }
                    // Replaying a click on the joined button loads the kept row into the panel and
                    // marks that button as selected.
                    onClickListener.onClick(btn);
                    alertDialog.dismiss();
                }
            });
            // Cancel sits in the positive-button slot. It unchecks selectedSwi and dismisses the
            // dialog without sending anything.
            alertBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    selectedSwi.setChecked(false);
                    alertDialog.dismiss();
                }
            });
            alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Posts the toast to the UI thread, so the helper can be called from any thread. It uses the
     * application context rather than the activity.
     */
    private void toastRunOnUi(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), str);
            }
        });
    }

}
