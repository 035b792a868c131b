/*
 * Holds the app's shared settings as a process-wide singleton. The constructor sizes every
 * settings array and sets the load-button flags. onCreate then fills in route names and filter
 * defaults, publishes the instance through mInstance, and creates the AppManager that screens
 * reach through getInstance(). Because mInstance is assigned only in onCreate, getInstance()
 * returns null until the Application has been created.
 */
package com.lannofen.demo;

import android.app.Application;
import android.widget.Button;

import com.lannofen.blelib.AppManager;

import java.util.LinkedList;
import java.util.List;

public class App extends Application {

    /**
     * Assigned in onCreate and returned by getInstance(); other classes read the shared arrays and
     * the manager through it.
     */
    public static App mInstance;
    public AppManager manager = null;

    public int _noise;
    //输入输出电平按钮状态标志
    public boolean[] eqSwitchState;
    //输入滤波按钮状态标志
    public boolean[] filterSwitchState;
    public int[][] _chIns;
    //左右声道以及频率
    public int[][] _soundAndFreqs;
    public double[][] _qs;
    //组成路由的八个声音设置模块
    public String[] _routeSettingNames;
    public double[][] _f0s;
    //输出滤波
    public int[][] _filters;
    //输出电平,混响 中频电平 低频电平
    public int[][] _boosts;
    public int[] _tdls;
    //输入滤波设置名
    public String[] jointBtnName_filter;

    public Button lastBtn_filter;
    public Button lastBtn_eq;

    //五个输入滤波设置的按钮是否按下
    public int filterLoadbtn;
    //五个输入电平设置的按钮是否按下
    public int eqLoadbtn;
    public int[][] _settings;
    public int[] _basses;
    public int _config;
    public List<String> stringList;
    //输入电平设置名
    public String[] jointBtnName_eq;

    public App(){
        // Most per-route tables have 8 rows, matching the eight entries of _routeSettingNames, and
        // the eq tables have 7 columns per row.
        this._boosts = new int[8][7];
        this._f0s = new double[8][7];
        this._qs = new double[8][7];
        this._basses = new int[8];
        this._tdls = new int[5];
        this._settings = new int[3][5];
        this._filters = new int[8][4];
        this._noise = 0;
        _routeSettingNames = new String[8];
        this._soundAndFreqs= new int[8][2];
        this._chIns = new int[8][6];
        // Both switch arrays hold four entries, one for each of the four joint button names below.
        this.eqSwitchState = new boolean[] {false,false,false,false};
        this.filterSwitchState = new boolean[] {false,false,false,false};

        this.jointBtnName_eq = new String[4];
        this.jointBtnName_filter = new String[4];
        // Both load-button markers start at 1 rather than 0.
        this.eqLoadbtn = 1;
        this.filterLoadbtn = 1;
        this.stringList =new LinkedList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The buttons need a Context, so they are created here rather than in the constructor,
        // which runs before the Application has a base context.
        this.lastBtn_filter = new Button(this);
        this.lastBtn_eq = new Button(this);

        for(int i = 0; i < 8; i++) {
            _routeSettingNames[i] = "OFF";
        }
        // Each of the 8 filter rows starts as {0, 20, 20, 0}.
        for (int i=0;i < 8;i++){
            _filters[i][0] = 0;
            _filters[i][1] = 20;
            _filters[i][2] = 20;
            _filters[i][3] = 0;
        }
        // Published before the manager is built, so getInstance() is non-null while AppManager's
        // constructor runs.
        mInstance = this;
        // 初始化管理类
        manager = new AppManager(this.getApplicationContext());
    }
    public static App getInstance() {
        return mInstance;
    }
}
