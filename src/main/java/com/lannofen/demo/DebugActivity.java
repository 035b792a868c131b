/*
 * Runs the main control screen for a Bluetooth LE amplifier link. It connects to a picked device,
 * sends fixed command frames and parses the hex frames the device returns into the tables held on
 * App. Incoming bytes arrive as BroadcastEvent posts and go through mHandler to addMessage, which
 * buffers hex until it has exactly 2538 characters and then hands 18-character frames to
 * analysisData and analysisData2 on a worker thread. Loading a file runs the same parser over 2520
 * stored characters and also writes each frame to the device, while saveToPhone builds such frames
 * from the tables for storage. The field ret carries the current frame from the dispatcher to the
 * decoder, so every thread that uses ret holds the activity's lock. Favorite names and the
 * password live in the "favorite" SharedPreferences file, and several dialogs use canCloseDialog
 * to stay open after a button press.
 */
package com.lannofen.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannofen.EQ.EQActivity;
import com.lannofen.Filter.FilterActivity;
import com.lannofen.OutputSetting.OutputSettingActivity;
import com.lannofen.Timedelay.TimedelayCarActivity;
import com.lannofen.bean.FavoriteBean;
import com.lannofen.ble.R;
import com.lannofen.blelib.BroadcastEvent;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.util.EditFavoriteActivity;
import com.lannofen.util.FileListActivity;
import com.lannofen.util.SaveData;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Portrait activity with no title bar that owns the device connection UI. It is also the target of
 * actionStart, which opens a fresh instance with a file to load after FileListActivity.
 */
public class DebugActivity extends Activity implements View.OnClickListener {
    private static final String LOG_TAG = "MY_LOG_TAG";
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_READ = 4;
    /**
     * Message code that closes waitingDialog and also sets tv_title, from either a file name or
     * the config number depending on ISLOADFILE.
     */
    private static final int CANCEL_WATTING = 5;
    private static final int TOGAINPHASE = 6;
    private static final int TOCROSSOVER = 7;
    private static final int TOTIMEALIGNMENT = 8;
    private static final int HIDDENSHOWPSW = 9;
    /**
     * Static, so it is shared by every instance of this activity. It is set true once a file load
     * has been sent and false when a type 14 frame is decoded. The CANCEL_WATTING case reads it to
     * choose the title text.
     */
    private static boolean ISLOADFILE = false;

    private String ble_name;
    private List<BluetoothDevice> devices;
    private DeviceAdapter deviceAdapter;
    private TextView tv_title;
    private TextView tvPopup, tvshowPsw;
    private Button btn_connect, btn_eq, btn_outputsetting, btn_timedelay, btn_loadfile, btn_crossover, btn_savetophone, btn_savetoamp;
    private App app;
    private FavoriteBean favoriteBean;

    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Running byte counts: tx grows in sendData by each written command's length, and rx grows in
     * the MESSAGE_READ case by each received chunk's length.
     */
    private long rx = 0, tx = 0;

    /**
     * myAMPData collects hex text from the device until it is parsed or dropped. myPhoneData holds
     * the frames from a loaded file. ret is the single 18-character frame that analysisData and
     * analysisData2 read.
     */
    private String myAMPData = "", myPhoneData = "", ret = "";
    private boolean sendOrder = true;
    private Context context = this;
    /**
     * showPsw counts how far the tv_1 to tv_4 tap sequence has got, from 0 to 3.
     */
    private int returnTag = 0, showPsw = 0;
    private String[] datas = new String[]{"Favorite", "Load", "Save to AMP", "Save to Phone"};
    private String[] to_tdls = new String[]{"Press", "Slide"};
    /**
     * Each showWaitingDialog call assigns this field, so only the most recent progress dialog can
     * be cancelled through it.
     */
    private ProgressDialog waitingDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the favorites chooser built by alertWindow, so that its list and Cancel listeners can
     * dismiss it.
     */
    private AlertDialog alertDialog;
    private TextView tv1, tv2, tv3, tv4;

    /**
     * Builds the screen and prepares storage, preferences and the Bluetooth adapter.
     * getIntentLoadFile runs first, before the views are looked up. Its load only reaches the UI
     * through mHandler messages, and the main thread handles those after onCreate returns, by
     * which point tv_title is set. EventBus registration comes before the adapter check, so the
     * early finish path is still unregistered by onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_debug);
        app = App.getInstance();

        getIntentLoadFile();
        EventBus.getDefault().register(this);
        // This is the same folder that getFiles scans when Load is pressed. mkdirs also creates
        // any missing parent folders.
        String path = Environment.getExternalStorageDirectory().getPath() + "/CLX_FS/MDA410";
        File mypath = new File(path);
        if (!mypath.exists()) {
            mypath.mkdirs();
        }

        btn_eq = (Button) findViewById(R.id.btn_eq);
        btn_eq.setOnClickListener(this);
        btn_outputsetting = (Button) findViewById(R.id.btn_outputsetting);
        btn_outputsetting.setOnClickListener(this);
        btn_timedelay = (Button) findViewById(R.id.btn_timedelay);
        btn_timedelay.setOnClickListener(this);
        btn_crossover = (Button) findViewById(R.id.btn_crossover);
        btn_crossover.setOnClickListener(this);
        btn_loadfile = (Button) findViewById(R.id.btn_Load);
        btn_loadfile.setOnClickListener(this);
        btn_savetophone = (Button) findViewById(R.id.btn_savetophone);
        btn_savetophone.setOnClickListener(this);
        btn_savetoamp = (Button) findViewById(R.id.btn_savetoamp);
        btn_savetoamp.setOnClickListener(this);

        // deviceAdapter wraps the devices list, which starts empty here.
        devices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(this, devices);
        btn_connect = (Button) findViewById(R.id.btn_connect);
        btn_connect.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title_main);
        tvPopup = (TextView) findViewById(R.id.tvPopup);
        tvPopup.setOnClickListener(this);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            ToastUtils.showToast(this, R.string.not_support);
            finish();
            return;
        }
        // A first run is detected by the absent isFirstRun key, which defaults to true. That pass
        // writes five default favorite names and a default password, then stores isFirstRun as
        // false so later starts read the names back. apply commits the edits in the background.
        sharedPreferences = this.getSharedPreferences("favorite", MODE_PRIVATE);
        favoriteBean = new FavoriteBean();
        //取得相应的值，如果没有该值，说明还未写入，用true作为默认值
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 判断程序是否在第一次运行
        if (isFirstRun) {
            Log.d(LOG_TAG, "第一次运行");
            favoriteBean.favorite1 = "Favorite 1";
            favoriteBean.favorite2 = "Favorite 2";
            favoriteBean.favorite3 = "Favorite 3";
            favoriteBean.favorite4 = "Favorite 4";
            favoriteBean.favorite5 = "Favorite 5";
            editor.putString("fav1", favoriteBean.favorite1);
            editor.putString("fav2", favoriteBean.favorite2);
            editor.putString("fav3", favoriteBean.favorite3);
            editor.putString("fav4", favoriteBean.favorite4);
            editor.putString("fav5", favoriteBean.favorite5);
            editor.putString("password", "8888");

            editor.putBoolean("isFirstRun", false);
            editor.apply();
        } else {
            // On later runs a missing name reads as an empty string and shows as an empty row in
            // the favorites list.
            favoriteBean.favorite1 = sharedPreferences.getString("fav1", "");
            favoriteBean.favorite2 = sharedPreferences.getString("fav2", "");
            favoriteBean.favorite3 = sharedPreferences.getString("fav3", "");
            favoriteBean.favorite4 = sharedPreferences.getString("fav4", "");
            favoriteBean.favorite5 = sharedPreferences.getString("fav5", "");
            Log.d(LOG_TAG, "不是第一次运行");
        }

        tv1 = (TextView) findViewById(R.id.tv_1);
        tv1.setOnClickListener(this);
        tv2 = (TextView) findViewById(R.id.tv_2);
        tv2.setOnClickListener(this);
        tv3 = (TextView) findViewById(R.id.tv_3);
        tv3.setOnClickListener(this);
        tv4 = (TextView) findViewById(R.id.tv_4);
        tv4.setOnClickListener(this);
        tvshowPsw = (TextView) findViewById(R.id.tv_password_show);
    }

    /**
     * Each time the screen starts while the adapter is off, this asks the system to turn Bluetooth
     * on. A refusal finishes the activity in onActivityResult.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Undoes the register call made in onCreate, so onEventMainThread stops receiving
     * BroadcastEvent posts for this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-reads all five favorite names on every resume, so alertWindow builds its list from what
     * the preferences hold at that moment rather than from the values read in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "回来调用？");
        favoriteBean.favorite1 = sharedPreferences.getString("fav1", "");
        favoriteBean.favorite2 = sharedPreferences.getString("fav2", "");
        favoriteBean.favorite3 = sharedPreferences.getString("fav3", "");
        favoriteBean.favorite4 = sharedPreferences.getString("fav4", "");
        favoriteBean.favorite5 = sharedPreferences.getString("fav5", "");
    }

    /**
     * Writes one command, but only when the shared CubicBLEDevice exists and reports connected.
     * Otherwise it just shows "No Connect", so a caller looping over frames gets one toast per
     * dropped frame. Worker threads call it as well as the UI thread, which is why the toast goes
     * through toastRunOnUi.
     */
    private void sendData(byte[] command) {
        CubicBLEDevice cubicBLEDevice = app.manager.cubicBLEDevice;
        if (cubicBLEDevice != null && cubicBLEDevice.isConnected()) {
            cubicBLEDevice.writeValue(command);
            tx += command.length;
            mHandler.sendEmptyMessage(MESSAGE_WRITE);
        } else toastRunOnUi("No Connect");
    }

    /**
     * Handles clicks for every view registered in onCreate. The navigation buttons open their
     * screens directly, and Load leaves this activity. The tv_1 to tv_4 labels form a tap sequence
     * that briefly reveals the stored password.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_connect:
                // A live link is only reported. Otherwise DeviceActivity opens, and the device
                // chosen there comes back through onActivityResult with REQUEST_CONNECT_DEVICE.
                if (app.manager.cubicBLEDevice != null && app.manager.cubicBLEDevice.isConnected()) {
                    toastRunOnUi("Connected");
                } else {
                    // Launch the DeviceActivity to see devices and do scan
                    Intent serverIntent = new Intent(this, DeviceActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                }
                break;
            case R.id.btn_Load:
                // getFiles fills app.stringList before FileListActivity starts, and then this
                // activity finishes. The file picked there comes back through actionStart into a
                // new instance.
                returnTag = 1;
                //从手机加载信息
                getFiles(Environment.getExternalStorageDirectory().getPath() + "/CLX_FS/MDA410");
                Intent intent = new Intent(context, FileListActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.tvPopup:
                alertWindow(0, "Please choose");
                break;
            // A tap on tv_1 always restarts the sequence at 1, from any state.
            case R.id.tv_1:
                showPsw = 1;
                Log.d(LOG_TAG, "1");
                break;

            case R.id.tv_2:
                // Taps on tv_2 and then tv_3 each advance only from the step before; any other
                // order drops back to 0.
                if (showPsw == 1) {
                    showPsw = 2;
                    Log.d(LOG_TAG, "2");
                } else {
                    showPsw = 0;
                }
                break;
            case R.id.tv_3:
                if (showPsw == 2) {
                    showPsw = 3;
                    Log.d(LOG_TAG, "3");

                } else {
                    showPsw = 0;
                }
                break;
            case R.id.tv_4:
                // Only the full order 1, 2, 3, 4 reveals the password. A tv_4 tap at any other
                // step leaves showPsw unchanged.
                if (showPsw == 3) {
                    showPsw = 0;
                    tvshowPsw.setVisibility(View.VISIBLE);
                    tvshowPsw.setText(sharedPreferences.getString("password", ""));
                    //1秒后隐藏密码
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // The sleep runs on its own thread so the UI thread is not
                                // blocked. After one second, HIDDENSHOWPSW makes mHandler hide the
                                // label again on the main thread.
                                Thread.sleep(1000);
                                Message tempMsg = mHandler.obtainMessage();
                                tempMsg.what = HIDDENSHOWPSW;
                                mHandler.sendMessage(tempMsg);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
            case R.id.btn_eq:
                intent = new Intent(this, EQActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_outputsetting:
                //使用无密码，直接进入
                intent = new Intent(this, OutputSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_timedelay:
                //使用无密码，直接进入
                intent = new Intent(this, TimedelayCarActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_crossover:
                //使用无密码，直接进入
                intent = new Intent(this, FilterActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_savetophone:
                alertEditText();
                break;
            case R.id.btn_savetoamp:
                alertWindow(1, "Please choose");
                break;
            default:
                break;
        }
    }

    /**
     * Walks filePath depth first, recursing into each subfolder. It appends the bare name, not the
     * path, of every file ending in ".clx" to app.stringList. A folder that cannot be listed gives
     * null and is skipped. The list is never cleared here, so entries from earlier scans stay in
     * it.
     */
    private void getFiles(String filePath) {
        File root = new File(filePath);
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                getFiles(file.getAbsolutePath());
                Log.d(LOG_TAG, "显示" + filePath + "下所有子目录及其文件" + file.getAbsolutePath());
            } else {
                Log.d(LOG_TAG, "文件：" + file.getName());
                if (file.getName().endsWith(".clx")) {
                    app.stringList.add(file.getName());
                }
            }
        }
    }

    /**
     * Starts a new DebugActivity carrying the file name and a flag, which getIntentLoadFile reads
     * in onCreate. Passing loadBoolean false opens the screen without loading.
     */
    public static void actionStart(Context context, String filename, boolean loadBoolean) {
        Intent intent = new Intent(context, DebugActivity.class);
        intent.putExtra("filename", filename);
        intent.putExtra("loadBoolean", loadBoolean);
        context.startActivity(intent);
    }

    /**
     * Loads only when the intent carries a file name and loadBoolean is true, which is also its
     * default. A plain launch has no file name, so nothing loads.
     */
    public void getIntentLoadFile() {
        Intent intent = getIntent();
        String filename = intent.getStringExtra("filename");
        boolean loadBoolean = intent.getBooleanExtra("loadBoolean", true);
        if (loadBoolean && filename != null) {
            returnMyPhoneData(filename);
            Log.d(LOG_TAG, "你读取了：" + filename);
            // Clears the flag on this activity's intent once the load has begun, so a later read
            // of the same intent does not start it again.
            intent.putExtra("loadBoolean", false);
        }
    }

    //开始弹出框
    private void showWaitingDialog() {
        //开始提示框
        waitingDialog = ProgressDialog.show(context, "Please Wait", "Loading...");
    }

    //关闭弹出框
    private void cancelWaitingDialog() {
        // Hands the cancel to the main thread through mHandler, so worker threads can call this.
        mHandler.sendEmptyMessage(CANCEL_WATTING);

    }

    //根据选择了Load的那个而返回相应文件的数据
    private void returnMyPhoneData(String filename) {
        //这里根据选择的文件名获取手机内相应文件信息获得myPhoneData
        //读取手机内文件费时以及命令发送费时，所以用了后台进行
        Map<String, String> map = SaveData.getFile(filename);
        // A null map from SaveData ends the method without a toast. A file is accepted only when
        // the map's FLAG is "CLX_COM", and its frames are then read from mydata.
        if (map != null) {
            if (!map.get("FLAG").equals("CLX_COM")) {
                toastRunOnUi("File Wrong.");
                return;
            } else {
                myPhoneData = map.get("mydata");

                //发送数据前判断字符长度
                Log.d(LOG_TAG, "myPhoneData:" + myPhoneData);
                Log.d(LOG_TAG, "长度:" + myPhoneData.length());
                // Only a body of exactly 2520 characters is sent, which is 140 frames of 18
                // characters. Any other length is logged and otherwise ignored, with no dialog
                // shown.
                if (myPhoneData.length() == 2520) {
                    showWaitingDialog();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // Each frame updates the in-memory tables through analysisData
                                // before it is written, and frames go out 20 ms apart, so a full
                                // file spends about 2.8 s in sleeps. ret is a field that
                                // addMessage's parser thread also writes, so each takes the
                                // activity's lock while it uses ret.
                                for (int i = 0; i < myPhoneData.length() / 18; i++) {
                                    synchronized (DebugActivity.this) {
                                        ret = myPhoneData.substring(i * 18, (i * 18 + 18));
                                        analysisData();
                                        sendData(TransUtils.hexStringToBytes(ret));
                                        Log.d(LOG_TAG, "截取:" + i + "-" + ret);
                                    }
                                    Thread.sleep(20);
                                }
                                // Without a link every frame was dropped, so the dialog closes
                                // with no "Success" and no file name. cancel may be called from
                                // any thread.
                                if (app.manager.cubicBLEDevice == null || !app.manager.cubicBLEDevice.isConnected()) {
                                    waitingDialog.cancel();
                                    return;
                                }
                                // From here the load counts as done. ISLOADFILE makes the
                                // CANCEL_WATTING case title the screen from the file name instead
                                // of the config number.
                                returnTag = 0;
                                ISLOADFILE = true;
                                toastRunOnUi("Success");
                                cancelWaitingDialog();
                                // obj carries the file name, and the handler drops its last four
                                // characters, so "Club.clx" becomes "Club" in tv_title.
                                Message tempMsg = mHandler.obtainMessage();
                                tempMsg.what = CANCEL_WATTING;
                                tempMsg.obj = filename;
                                mHandler.sendMessage(tempMsg);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Asks for a file name and saves the current tables, as built by saveToPhone, through
     * SaveData.saveToPhone. OK keeps the dialog open on an empty name; Cancel and a finished save
     * attempt release it.
     */
    private void alertEditText() {

        //上下文
        Context mContext = DebugActivity.this;
        LayoutInflater myInflater = LayoutInflater.from(mContext);
        final View promptsView = myInflater.inflate(R.layout.prompts, null);

        //自定义AlertDialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        //将布局对象设置为AlertDialog的视图对象
        alertDialogBuilder.setView(promptsView);

        //获得文件名输入框
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);

        TextView textView = (TextView) promptsView.findViewById(R.id.tv_prompts);

        textView.setText("File Name : ");

        alertDialogBuilder
                .setCancelable(false)
                // -----保存
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // TextUtils.isEmpty only rejects a field with no characters; a
                                // name made only of spaces passes.
                                if (TextUtils.isEmpty(userInput.getText())) {
                                    toastRunOnUi("can not empty");
                                    //不关闭dialog
                                    canCloseDialog(dialog, false);
                                } else {
                                    if (!Environment.getExternalStorageState().equals(
                                            Environment.MEDIA_MOUNTED)) {
                                        toastRunOnUi("No SD-Card");
                                    } else {
                                        File sdcard_file = Environment.getExternalStorageDirectory();
                                        // The space checks are in bytes. Under 5 * 1024 = 5120
                                        // usable bytes the save is refused. Under 100 * 1048576 =
                                        // 104857600 bytes it goes ahead after a warning. The "No
                                        // SD-Card" branch leaves the dialog's showing flag as it
                                        // was.
                                        long usableSpace = sdcard_file.getUsableSpace();
                                        //1024=1K 1048576=1M 104857600=100M 1073741824=1G
                                        if (usableSpace < 5 * 1024) {
                                            toastRunOnUi("The space is insufficient.Save failed.");
                                        } else {
                                            if (usableSpace < 100 * 1048576) {
                                                toastRunOnUi("The space < 100M.Please note.");
                                            }
                                            // saveToPhone runs here on the UI thread and reads the
                                            // App tables as they are at this moment.
                                            boolean result = SaveData.saveToPhone(userInput.getText().toString(), saveToPhone());
                                            if (result) {
                                                toastRunOnUi("Save success:" + Environment.getExternalStorageDirectory().getPath());
                                            } else {
                                                toastRunOnUi("Save failed");
                                            }
                                            // Releases the dialog whether the save succeeded or
                                            // failed, undoing any false flag left by an earlier
                                            // empty name.
                                            canCloseDialog(dialog, true);
                                        }
                                    }

                                }
                            }
                        })
                // -----取消
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                canCloseDialog(dialog, true);
                            }
                        });

        //根据以上配置创建并显示AlertDialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Password prompt with three states, kept in the text of tv_settingpsw. "Setting" checks the
     * password and opens the screen named by togo. "Enter" checks the old password before a
     * change. An empty text saves the typed value as the new password. togo is matched against
     * TOCROSSOVER, TOGAINPHASE and TOTIMEALIGNMENT; any other value closes the dialog after a
     * correct password without opening anything.
     */
    private void alertPasswordEditText(final int togo) {

        //上下文
        Context mContext = DebugActivity.this;
        LayoutInflater myInflater = LayoutInflater.from(mContext);
        final View promptsView = myInflater.inflate(R.layout.prompts, null);

        //自定义AlertDialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        //将布局对象设置为AlertDialog的视图对象
        alertDialogBuilder.setView(promptsView);

        //获得密码输入框
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);

        final TextView textView = (TextView) promptsView.findViewById(R.id.tv_prompts);

        textView.setText("Enter your password:");

        final TextView tv_settingpsw = (TextView) promptsView.findViewById(R.id.tv_setting_psw);
        tv_settingpsw.setText("Setting");
        // Toggles between the normal prompt and the old-password step, clearing the field each
        // time. A tap during the new-password step, whose text is empty, also returns to the
        // normal prompt.
        tv_settingpsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tv_settingpsw.getText().toString().equals("Setting")) {
                    textView.setText("Old password");
                    tv_settingpsw.setText("Enter");
                    userInput.setText("");
                } else {
                    textView.setText("Enter your password:");
                    tv_settingpsw.setText("Setting");
                    userInput.setText("");
                }
            }
        });

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                if (TextUtils.isEmpty(userInput.getText())) {
                                    toastRunOnUi("can not empty");
                                    //不关闭dialog
                                    canCloseDialog(dialog, false);
                                } else {
                                    if (tv_settingpsw.getText().toString().equals("Setting")) {
                                        String password = sharedPreferences.getString("password", "");
                                        // The comparison is exact and case sensitive against the
                                        // stored value. A mismatch keeps the dialog open for
                                        // another try.
                                        if (!userInput.getText().toString().equals(password)) {
                                            toastRunOnUi("Wrong password.Try again.");
                                            canCloseDialog(dialog, false);
                                        } else {
                                            switch (togo) {
                                                case TOCROSSOVER:
                                                    Intent intent1 = new Intent(context, FilterActivity.class);
                                                    startActivity(intent1);
                                                    break;
                                                case TOGAINPHASE:
                                                    Intent intent2 = new Intent(context, OutputSettingActivity.class);
                                                    startActivity(intent2);
                                                    break;
                                                case TOTIMEALIGNMENT:
                                                    Intent intent3 = new Intent(context, TimedelayCarActivity.class);
                                                    startActivity(intent3);
                                                    break;
                                            }
                                            canCloseDialog(dialog, true);
                                        }
                                    } else if (tv_settingpsw.getText().toString().equals("Enter")) {
                                        // A correct old password moves to the new-password step by
                                        // blanking tv_settingpsw. The dialog stays open for the
                                        // next entry.
                                        String password = sharedPreferences.getString("password", "");
                                        if (!userInput.getText().toString().equals(password)) {
                                            toastRunOnUi("Wrong password.Try again.");
                                            canCloseDialog(dialog, false);
                                        } else {
                                            textView.setText("New password");
                                            userInput.setText("");
                                            tv_settingpsw.setText("");
                                            canCloseDialog(dialog, false);
                                        }
                                    } else if (tv_settingpsw.getText().toString().equals("")) {
                                        //存储新密码
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // The new value replaces the stored password with no
                                        // second confirmation entry. The emptiness check above
                                        // keeps it from being blank.
                                        editor.putString("password", userInput.getText().toString());
                                        editor.apply();
                                        toastRunOnUi("Success");
                                        canCloseDialog(dialog, true);

                                    }
                                }
                            }
                        })
                // -----取消
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                canCloseDialog(dialog, true);
                            }
                        });

        //根据以上配置创建并显示AlertDialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    //点击按钮是否关闭弹出框，用这个方法可以达到点击不消失的效果
    private void canCloseDialog(DialogInterface dialog, boolean clo) {
        // Sets the private mShowing field declared on the dialog's superclass. With false, the
        // dismiss that follows a button click finds the dialog not showing and leaves it on
        // screen; with true it closes normally. A reflection failure is only printed.
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, clo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the App tables into one string of frames in the layout that analysisData2 decodes, so
     * a saved file can be replayed by returnMyPhoneData. Each frame is "AA", a channel byte, a
     * type byte, a slot byte, four value bytes from my_toHEX, and "BB". With single-digit indexes
     * each frame is 18 characters.
     */
    private String saveToPhone() {
        String myData = "", myData2 = "";
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < app._boosts[i].length; j++) {
                // Writes type 01, channel i, slot j. For example, i = 2, j = 3 and boost -10 give
                // "AA020103" + "F6FFFFFF" + "BB". On decoding, "F6FF" reversed is 0xFFF6, and
                // shortValue turns that back into -10.
                myData += "AA0" + i + "010" + j + my_toHEX(app._boosts[i][j]) + "BB";
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < app._f0s[i].length; j++) {
                myData += "AA0" + i + "020" + j + my_toHEX((int) app._f0s[i][j]) + "BB";
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < app._qs[i].length; j++) {
                // Q is stored in thousandths and cut down by the int cast. 0.5 becomes 500,
                // written "F4010000", and analysisData2 divides it back to 0.5. A Q of 0.5005 also
                // comes back as 0.5.
                myData += "AA0" + i + "030" + j + my_toHEX((int) (app._qs[i][j] * 1000)) + "BB";
            }
        }
        for (int i = 0; i < 5; i++) {
            // Bass and the per-channel entries below use index i as both channel and slot byte.
            // analysisData2 stores them by channel, so their slot byte is never read back.
            myData += "AA0" + i + "070" + i + my_toHEX(app._basses[i]) + "BB";
        }
        for (int i = 0; i < app._tdls.length; i++) {
            myData += "AA0" + i + "060" + i + my_toHEX(app._tdls[i]) + "BB";
        }
        for (int i = 0; i < app._settings[0].length; i++) {
            myData += "AA0" + i + "080" + i + my_toHEX(app._settings[0][i]) + "BB";
        }
        for (int i = 0; i < app._settings[1].length; i++) {
            myData += "AA0" + i + "0A0" + i + my_toHEX(app._settings[1][i]) + "BB";
        }
        for (int i = 0; i < app._settings[2].length; i++) {
            myData += "AA0" + i + "090" + i + my_toHEX(app._settings[2][i]) + "BB";
        }
        // Crossover slopes are saved as an index in the slot byte: 0, 6, 12, 18 and 24 become 0 to
        // 4, and analysisData2 maps them back. Types 04 and 05 carry filters[i][1] and
        // filters[i][2] as their values.
        int slope = 0;
        for (int i = 0; i < 5; i++) {
            switch (app._filters[i][0]) {
                case 0:
                    slope = 0;
                    break;
                case 6:
                    slope = 1;
                    break;
                case 12:
                    slope = 2;
                    break;
                case 18:
                    slope = 3;
                    break;
                case 24:
                    slope = 4;
                    break;
            }
            myData += "AA0" + i + "040" + slope + my_toHEX(app._filters[i][1]) + "BB";
        }
        for (int i = 0; i < 5; i++) {
            switch (app._filters[i][3]) {
                case 0:
                    slope = 0;
                    break;
                case 6:
                    slope = 1;
                    break;
                case 12:
                    slope = 2;
                    break;
                case 18:
                    slope = 3;
                    break;
                case 24:
                    slope = 4;
                    break;
            }
            myData += "AA0" + i + "050" + slope + my_toHEX(app._filters[i][2]) + "BB";
        }
        // returnMyPhoneData only accepts a file whose FLAG SaveData reports as "CLX_COM".
        myData = "CLX_COM##" + myData;
        Log.d(LOG_TAG, "myData数据：" + myData);
        Log.d(LOG_TAG, "myData总长：" + myData.length());
        Log.d(LOG_TAG, "myData2数据：" + myData2);
        Log.d(LOG_TAG, "myData2总长：" + myData2.length());
        Log.d(LOG_TAG, "全部总长：" + (myData.length() + myData2.length()));
        return myData;
    }

    // little-endian 4-byte hex of the value
    private static String my_toHEX(int i) {
        // Byte 0 holds the lowest eight bits. 300 becomes 2C 01 00 00, and -10 becomes F6 FF FF FF
        // because the shifts carry the sign bits.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i & 0xff);
        bytes[1] = (byte) ((i >> 8) & 0xff);
        bytes[2] = (byte) ((i >> 16) & 0xff);
        bytes[3] = (byte) ((i >> 24) & 0xff);
        return TransUtils.Bytes2Hex(bytes, 4);
    }

    /**
     * Favorites chooser. With re_lo 0 it recalls a slot: it sends the slot's frame, titles the
     * screen and records app._config. With re_lo 1 it sends a store frame for the slot and adds an
     * Edit Name button. Picking any row dismisses the dialog.
     */
    private void alertWindow(final int re_lo, String title) {
        final String[] items = {favoriteBean.favorite1, favoriteBean.favorite2, favoriteBean.favorite3, favoriteBean.favorite4, favoriteBean.favorite5};
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        // The pre-checked row is app._config - 1, so configs 1 to 5 mark rows 0 to 4. Config 0
        // gives -1, which leaves no row checked.
        alertBuilder.setSingleChoiceItems(items, app._config - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (re_lo) {
                    case 0:
                        switch (which) {
                            case 0:
                                // Recall frames differ only in the slot byte, which is the chosen
                                // row plus one. The title and app._config change even when
                                // sendData drops the frame for lack of a link.
                                sendData(TransUtils.hexStringToBytes("AA00100100000000BB"));
                                tv_title.setText(items[0]);
                                app._config = 1;
                                break;
                            case 1:
                                sendData(TransUtils.hexStringToBytes("AA00100200000000BB"));
                                tv_title.setText(items[1]);
                                app._config = 2;
                                break;
                            case 2:
                                sendData(TransUtils.hexStringToBytes("AA00100300000000BB"));
                                tv_title.setText(items[2]);
                                app._config = 3;
                                break;
                            case 3:
                                sendData(TransUtils.hexStringToBytes("AA00100400000000BB"));
                                tv_title.setText(items[3]);
                                app._config = 4;
                                break;
                            case 4:
                                sendData(TransUtils.hexStringToBytes("AA00100500000000BB"));
                                tv_title.setText(items[4]);
                                app._config = 5;
                                break;
                        }
                        // Only a recall that was sent is answered, and the answer closes the
                        // dialog.
                        if (app.manager.cubicBLEDevice != null && app.manager.cubicBLEDevice.isConnected()) {
                            showWaitingDialog();
                        }
                        break;
                    case 1:
                        switch (which) {
                            case 0:
                                // Store frames use another type byte with the same slot numbering,
                                // row plus one. No reply is awaited, and the toast reflects only
                                // the link state, not an answer from the device.
                                sendData(TransUtils.hexStringToBytes("AA000C0100000000BB"));
                                break;
                            case 1:
                                sendData(TransUtils.hexStringToBytes("AA000C0200000000BB"));
                                break;
                            case 2:
                                sendData(TransUtils.hexStringToBytes("AA000C0300000000BB"));
                                break;
                            case 3:
                                sendData(TransUtils.hexStringToBytes("AA000C0400000000BB"));
                                break;
                            case 4:
                                sendData(TransUtils.hexStringToBytes("AA000C0500000000BB"));
                                break;
                        }
                        if (app.manager.cubicBLEDevice != null && app.manager.cubicBLEDevice.isConnected()) {
                            toastRunOnUi("Saved");
                        } else toastRunOnUi("No Connect");
                        break;
                }
                // alertDialog is the field assigned below before show, so by the time a row can be
                // tapped it refers to this dialog.
                alertDialog.dismiss();
            }
        });
        // Edit Name opens EditFavoriteActivity. When this screen resumes, onResume reads the names
        // from preferences again.
        if (re_lo == 1) {
            alertBuilder.setPositiveButton("Edit Name", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, EditFavoriteActivity.class);
                    startActivity(intent);
                }
            });
        }
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Handles the two requests started from this screen. A returned device replaces any existing
     * connection: the old CubicBLEDevice is disconnected and cleared before a new one is built, so
     * App holds one device object at a time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the chosen device
                    BluetoothDevice device = data.getParcelableExtra(DeviceActivity.EXTRA_DEVICE);
                    mConnectedDeviceName = device.getName();
                    if (app.manager.cubicBLEDevice != null) {
                        Log.d(LOG_TAG, "// 连接设备前先断开之前的连接");
                        app.manager.cubicBLEDevice.disconnectedDevice();
                        app.manager.cubicBLEDevice = null;
                    }
                    Log.d(LOG_TAG, "// 连接设备");
                    app.manager.bluetoothDevice = device;
                    // Uses the application context rather than the activity, so the device object
                    // kept on App holds no reference to this screen.
                    app.manager.cubicBLEDevice = new CubicBLEDevice(app.getApplicationContext(), app.manager.bluetoothDevice);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) {
                    // User did not enable Bluetooth or an error occurred
                    ToastUtils.showToast(this, "蓝牙没有打开");
                    // A refusal or error on the enable request closes the screen, since nothing
                    // here works without Bluetooth.
                    finish();
                }
                break;
        }
    }

    @SuppressWarnings({"unused", "deprecation"})
    private void setStatus(String subTitle) {
    }

    private void setStatus(int resId) {
    }

    /**
     * Returns true only for the ASCII characters 0-9, A-F and a-f; any other char gives false.
     */
    private static boolean isHexNumber(char cc) {
        boolean flag = false;
        if (cc == '0' || cc == '1' || cc == '2' || cc == '3' || cc == '4'
                || cc == '5' || cc == '6' || cc == '7' || cc == '8' || cc == '9'
                || cc == 'A' || cc == 'B' || cc == 'C' || cc == 'D' || cc == 'E'
                || cc == 'F' || cc == 'a' || cc == 'b' || cc == 'c'
                || cc == 'd' || cc == 'e' || cc == 'f') {
            flag = true;
        }
        return flag;
    }

    /**
     * Created on the main thread with no explicit Looper, so its messages run there. Worker
     * threads use it to reach views and dialogs. MESSAGE_WRITE is posted by sendData but needs no
     * action.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    // arg1 gives how many bytes of obj to convert. The chunk's hex goes to
                    // addMessage here on the main thread, and the parsing itself then moves to a
                    // worker thread.
                    byte[] readBuf = (byte[]) msg.obj;
                    int len = msg.arg1;
                    String hexString = TransUtils.Bytes2Hex(readBuf, len);
                    addMessage(hexString);
                    rx += msg.arg1;
                    break;
                case CANCEL_WATTING:
                    // Closes whichever progress dialog was shown last. ISLOADFILE then decides
                    // whether the title comes from obj as a file name or from app._config.
                    waitingDialog.cancel();
                    if (ISLOADFILE) {
                        String filename = String.valueOf(msg.obj);
                        tv_title.setText(filename.substring(0, filename.length() - 4));
                    } else {
                        // After a recall answer this reads "Favorite 3" for config 3, the default
                        // label rather than any renamed favorite.
                        tv_title.setText("Favorite " + app._config);
                        toastRunOnUi("Success");
                    }
                    break;
                case HIDDENSHOWPSW:
                    tvshowPsw.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };


    /**
     * Collects the device's hex on the main thread. A full dump is exactly 2538 characters, which
     * is 141 frames of 18. Reaching that length starts the parse, and going past it discards the
     * buffer.
     */
    private void addMessage(String hex) {
        Log.d(LOG_TAG, "收到数据：" + hex);
        Log.d(LOG_TAG, "收到数据长度：" + hex.length());
        myAMPData = myAMPData + hex;
        Log.d(LOG_TAG, "累积收到数据长度：" + myAMPData.length());
        // Overshoot drops everything. With 2530 characters buffered, a 20-character chunk makes
        // 2550, so the buffer empties and that chunk is lost with it.
        if (myAMPData.length() > 2538) myAMPData = "";
        //必须每次读取到一定长度后清空myAMPData
        if (myAMPData.length() == 2538) {
            // Parses its own copy on a worker thread at 10 ms per frame. The buffer is cleared
            // at once, so data that arrives meanwhile starts the next one.
            final String frames = myAMPData;
            myAMPData = "";
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Log.d(LOG_TAG, "接收完毕");

                        // 2538 / 18 = 141 exactly, so no partial frame is left over. Frames are
                        // decoded in the order they were received.
                        for (int i = 0; i < frames.length() / 18; i++) {
                            synchronized (DebugActivity.this) {
                                ret = frames.substring(i * 18, (i * 18 + 18));
                                analysisData();
                                Log.d(LOG_TAG, "截取:" + i + "-" + ret);
                            }
                            Thread.sleep(10);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Takes the channel from the second hex digit of the channel byte, character 3 of ret, and
     * passes it to analysisData2. Digits 0 to 7 are handled; any other character leaves the frame
     * unused. Callers must hold the activity's lock, since another thread can change ret.
     */
    private void analysisData() {
        // The first digit of the channel byte is never checked, so frames starting "AA03" and
        // "AA13" both go to channel 3.
        switch (ret.substring(3, 4)) {     //eg:aa 01 02 02 01 2c0000 fa0000 bb
            case "0":
                analysisData2(0);
                break;
            case "1":
                analysisData2(1);
                break;
            case "2":
                analysisData2(2);
                break;
            case "3":
                analysisData2(3);
                break;
            case "4":
                analysisData2(4);
                break;
            case "5":
                analysisData2(5);
                break;
            case "6":
                analysisData2(6);
                break;
            case "7":
                analysisData2(7);
                break;

        }
    }

    /**
     * strSound and strFreq hold the name parts last built in case 33. slope holds the last decoded
     * crossover slope in dB.
     */
    private String strSound, strFreq;
    int slope = 0;

    /**
     * Decodes the frame held in ret. Characters 4-5 are the type byte and 6-7 the slot byte. The
     * value comes from the first two value bytes only, low byte first, so "2C01" gives 0x012C =
     * 300. Those same 16 bits are read three ways: boost as a signed short (F6 FF gives -10), f0
     * as unsigned (0 to 65535), and q divided by 1000 (300 gives 0.3). ch is the channel digit and
     * indexes the tables directly.
     */
    private void analysisData2(int ch) {
        int sliNum = Integer.valueOf(ret.substring(6, 8), 16);
        int boost = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16).shortValue();
        int f0 = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16);
        double q = Integer.valueOf(ret.substring(10, 12) + ret.substring(8, 10), 16) / 1000.0;

        // The type byte is read as hex and matched against decimal constants. 01 to 07 are octal
        // literals equal to 1 to 7. 8, 9 and 10 match hex 08, 09 and 0A, and 14, 18, 24 and 33
        // match 0E, 12, 18 and 21.
        switch (Integer.valueOf(ret.substring(4, 6), 16)) {
            case 01: //EQ
                Log.d(LOG_TAG, "EQ");
                app._boosts[ch][sliNum] = boost;
                break;
            case 02:
                app._f0s[ch][sliNum] = f0;
                break;
            case 03:
                app._qs[ch][sliNum] = q;
                break;
            case 04:
                // Slot indexes 0 to 4 become slopes of 0, 6, 12, 18 and 24 dB, the reverse of the
                // mapping saveToPhone writes.
                switch (sliNum) {
                    case 0:
                        slope = 0;
                        break;
                    case 1:
                        slope = 6;
                        break;
                    case 2:
                        slope = 12;
                        break;
                    case 3:
                        slope = 18;
                        break;
                    case 4:
                        slope = 24;
                        break;

                }
                // filters table slopeH,freqH,freqL,slopeL
                app._filters[ch][0] = slope;
                // Type 04 fills the first two entries of the filter row and type 05 the last two,
                // so a complete row needs one frame of each.
                app._filters[ch][1] = f0;
                break;

            case 05:
                app._filters[ch][2] = f0;

                switch (sliNum) {
                    case 0:
                        slope = 0;
                        break;
                    case 1:
                        slope = 6;
                        break;
                    case 2:
                        slope = 12;
                        break;
                    case 3:
                        slope = 18;
                        break;
                    case 4:
                        slope = 24;
                        break;

                }
                // filters table slopeH,freqH,freqL,slopeL
                app._filters[ch][3] = slope;
                break;
            case 06:  //--tdlTime
                // The delay time reads the value unsigned, so it ranges from 0 to 65535.
                app._tdls[ch] = f0;
                break;
            case 07:  //--Bass
                app._basses[ch] = boost;
                break;
            // These three types each fill one row of app._settings, indexed by channel; their slot
            // byte is not used.
            case 8: //MinChlev
                app._settings[0][ch] = boost;
                break;
            case 9: //MixMode
                app._settings[2][ch] = boost;
                break;
            case 10: //MaxChlev
                app._settings[1][ch] = boost;
                break;
            case 14:

                // A config answer records the slot as the active favorite, then signals from a new
                // thread after 10 ms. ISLOADFILE is cleared before the message goes out, so the
                // handler titles the screen from app._config. This message is what closes the
                // progress dialog shown while waiting.
                app._config = sliNum;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(10);
                            Message tempMsg = mHandler.obtainMessage();
                            tempMsg.what = CANCEL_WATTING;
                            ISLOADFILE = false;
                            tempMsg.obj = sliNum;
                            mHandler.sendMessage(tempMsg);
                            cancelWaitingDialog();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case 18: //模拟路由电平
                Log.d(LOG_TAG, "//模拟路由电平12H:" + boost);
                // Routing levels are the one table here indexed by both channel and slot, read as
                // a signed value.
                app._chIns[ch][sliNum] = boost;
                break;
            case 24: //降噪门
                app._noise = boost;
                Log.d(LOG_TAG, "//降噪门18H:" + boost);
                break;
            case 33: //路由配置名21H
                // Builds a route name from two string arrays: sliNum picks the sound entry and
                // boost picks the frequency entry. Slot 0 gets no frequency suffix. Both indexes
                // must lie within their array's length.
                String[] sounds = getResources().getStringArray(R.array.sound);
                String[] freqs = getResources().getStringArray(R.array.freq);
                Log.d(LOG_TAG, "//路由配+置名21H");
                app._soundAndFreqs[ch][0] = sliNum;
                app._soundAndFreqs[ch][1] = boost;
                strSound = sounds[sliNum];
                if (sliNum == 0) {
                    strFreq = "";
                } else {
                    strFreq = freqs[boost];
                }
                app._routeSettingNames[ch] = strSound + strFreq;

                break;
        }
    }

    /**
     * Receives BroadcastEvent posts on the main thread, because EventBus calls methods named
     * onEventMainThread there, and branches on the intent's action. On connect it shows a progress
     * dialog and sends one request frame a second later. On services discovered it enables
     * notifications, and on data available it passes the raw bytes to mHandler.
     */
    public void onEventMainThread(BroadcastEvent event) {
        Intent intent = event.getIntent();
        String action = intent.getAction();
        if ("com.rfstar.kevin.service.ACTION_GATT_CONNECTED".equals(action)) {
            toastRunOnUi("Connected");
            showWaitingDialog();
            setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
            btn_connect.setText(R.string.disconnect);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // The one-second wait runs off the main thread before the request frame
                        // goes out. If the link has already dropped by then, sendData just shows
                        // "No Connect".
                        Thread.sleep(1000);
                        sendData(TransUtils.hexStringToBytes("AA000B0000000000BB"));

                        Log.d(LOG_TAG, "sendData(TransUtils.hexStringToBytes(AA000B0000000000BB))");
                        sendOrder = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else if ("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED".equals(action)) {
            // Only the toast and button text change. The CubicBLEDevice on App is kept, and a
            // later Connect press checks isConnected before deciding to scan.
            toastRunOnUi(getString(R.string.lost_connection));
            btn_connect.setText(R.string.connect);
        } else if ("com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // Enable notifications once the services are discovered.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checks for null because the device may be cleared during the 100 ms before
                    // this runs, for example by the back-key quit.
                    if (app.manager.cubicBLEDevice != null) {
                        app.manager.cubicBLEDevice.setNotification(true);
                    }
                }
            }, 100);

        } else if ("com.rfstar.kevin.service.ACTION_GATT_CONNECTING".equals(action)) {
            toastRunOnUi(getString(R.string.title_connecting) + "...");
            setStatus(R.string.title_connecting);
        } else if ("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE".equals(action)) {

            // The bytes are queued through mHandler instead of going straight to addMessage, so
            // they are handled in order behind any messages already posted.
            byte[] datas = intent.getByteArrayExtra("com.rfstar.kevin.service.EXTRA_DATA");

            Message msg = mHandler.obtainMessage();
            msg.what = MESSAGE_READ;
            msg.obj = datas;
            msg.arg1 = datas.length;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Consumes the back key and asks for confirmation; other keys get the default handling. Yes
     * disconnects, finishes and ends the whole process. No leaves everything as is, and touches
     * outside the dialog do not close it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isBack = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Prompt")//设置对话框标题
                        .setMessage("Do you want to quit this app?")//设置显示的内容
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (app.manager.cubicBLEDevice != null) {
                                    app.manager.cubicBLEDevice.disconnectedDevice();
                                    app.manager.cubicBLEDevice = null;
                                }
                                finish();
                                // killProcess after finish ends every activity and thread of the
                                // app at once, including any load or parse thread still running.
                                android.os.Process.killProcess(android.os.Process.myPid());

                            }
                        }).setNegativeButton("No", null).create();//创建按钮并添加
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();//显示对话框
                isBack = true;
                break;
        }

        return isBack ? isBack : super.onKeyDown(keyCode, event);
    }


    /**
     * Posts the toast to the UI thread, so worker threads may call this. On the UI thread,
     * runOnUiThread runs it at once.
     */
    private void toastRunOnUi(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), message);
            }
        });
    }
}
