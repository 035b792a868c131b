package com.lannofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.demo.App;
import com.lannofen.demo.DebugActivity;
import com.lannofen.demo.DeviceActivity;
import com.lannofen.stubs.Amplifier;
import com.lannofen.stubs.StartApp;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The app on a phone with Bluetooth on, the SD card mounted and the amplifier stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Amplifier amp;
    protected App app;

    @Before
    public void startHost() throws Exception {
        // EventBus keeps its default instance, and the activities registered on it, across tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        amp = new Amplifier("MDA", "00:11:22:33:44:55");
        app = (App) RuntimeEnvironment.getApplication();
    }

    protected DebugActivity startMain() throws Exception {
        return (DebugActivity) StartApp.launch();
    }

    /** Connect, pick the amplifier from the scan, and wait until its settings are read. */
    protected DebugActivity connect() throws Exception {
        DebugActivity main = startMain();
        pickAmplifier(main);
        final TextView title = (TextView) main.findViewById(R.id.tv_title_main);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.getText().toString().equals("Favorite 1");
            }
        });
        return main;
    }

    /** Connect on the main screen, and the amplifier picked from the scan list. */
    protected void pickAmplifier(DebugActivity main) {
        DeviceActivity devices = open(main, R.id.btn_connect, DeviceActivity.class);
        amp.advertise();
        ((ListView) devices.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        ShadowActivity result = shadowOf(devices);
        shadowOf(main).receiveResult(devices.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    /** Clicks the view and builds the activity it starts, which must be of the given class. */
    protected <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        return next(from, type);
    }

    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected String lastFrame() {
        return amp.frames.get(amp.frames.size() - 1);
    }

    /** Types the text into the open prompt dialog and presses OK; returns the dialog. */
    protected static AlertDialog answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Whether the dialog's window is still on the screen. */
    protected static boolean onScreen(AlertDialog dialog) {
        return dialog.getWindow().getDecorView().isAttachedToWindow();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock keeping pace, until done; the app's threads sleep for real. */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
