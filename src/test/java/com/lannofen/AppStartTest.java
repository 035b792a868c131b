/*
 * Starts the main screen, checks that it runs in the Application the tests read from and that the
 * BLE manager exists, then clicks each of four setting buttons and checks the activity class that
 * each one starts.
 */
package com.lannofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lannofen.EQ.EQActivity;
import com.lannofen.Filter.FilterActivity;
import com.lannofen.OutputSetting.OutputSettingActivity;
import com.lannofen.Timedelay.TimedelayCarActivity;
import com.lannofen.ble.R;
import com.lannofen.demo.DebugActivity;

import org.junit.Test;

public class AppStartTest extends HostTest {

    @Test
    public void mainScreenOpensEachSettingScreen() throws Exception {
        DebugActivity main = startMain();
        // The same Application object that the other tests read the tables from through app.
        assertSame(app, main.getApplication());
        assertNotNull(app.manager);
        // open fails unless the click starts exactly the named activity class.
        open(main, R.id.btn_eq, EQActivity.class);
        open(main, R.id.btn_crossover, FilterActivity.class);
        open(main, R.id.btn_outputsetting, OutputSettingActivity.class);
        open(main, R.id.btn_timedelay, TimedelayCarActivity.class);
    }
}
