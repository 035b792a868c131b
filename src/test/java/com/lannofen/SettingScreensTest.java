/*
 * Robolectric tests that drive each setting screen (EQ, crossover, output, delay, routing, noise
 * gate) the way a user would, then check the last Bluetooth frame written and the values the app
 * stores. Every frame reads as AA, a channel byte, a type byte, a slot byte, a four-byte
 * little-endian two's-complement value and BB, so 1000 is E8030000 and -10 is F6FFFFFF. Most tests
 * begin with connect() and reach a screen through open() on a main-screen button; a few build the
 * screen directly after connecting.
 */
package com.lannofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.lannofen.EQ.EQActivity;
import com.lannofen.Filter.FilterActivity;
import com.lannofen.MyButton.MyButtonStyle;
import com.lannofen.NoiseReduction.NoiseReductionActivity;
import com.lannofen.OutputSetting.OutputSettingActivity;
import com.lannofen.RouteSetting.RouteSettingActivity;
import com.lannofen.RouteSoundChannel.RouteSoundChannelActivity;
import com.lannofen.Timedelay.TimedelayActivity;
import com.lannofen.Timedelay.TimedelayCarActivity;
import com.lannofen.ble.R;
import com.lannofen.demo.DebugActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class SettingScreensTest extends HostTest {

    /**
     * SeekBar.setProgress fires the screen's change listener, so each call here should produce one
     * frame at once.
     */
    private static void slide(Activity screen, int id, int progress) {
        ((SeekBar) screen.findViewById(id)).setProgress(progress);
    }

    private static void touch(View view, int action) {
        // The event is placed at x = 1, y = 1 with no meta state; both times are now, so an
        // ACTION_DOWN counts as the start of a press.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void eqSendsBandsBassAndLevelAndChecksItsDialogs() throws Exception {
        EQActivity eq = open(connect(), R.id.btn_eq, EQActivity.class);
        // Band sliders map progress 15 to a gain of 3 (progress 10 gives -2 below), so type 01,
        // slot 00, value 03 goes out on channel 00.
        slide(eq, R.id.vsb_eq1, 15);
        assertEquals("AA00010003000000BB", lastFrame());
        slide(eq, R.id.sb_bass, 4);
        assertEquals("AA00070004000000BB", lastFrame());

        // The second F0 field is band slot 01. The entry 10 lies outside 20 to 20000, so a toast
        // names the range and the dialog stays up for another try.
        eq.findViewById(R.id.tv_f02).performClick();
        AlertDialog f0 = answer("10");
        assertEquals("Type in 20~20000", ShadowToast.getTextOfLatestToast());
        assertTrue(onScreen(f0));
        ((EditText) f0.findViewById(R.id.editTextDialogUserInput)).setText("1000");
        f0.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 1000 is 0x03E8, which goes out little-endian as E8030000 under type 02, slot 01.
        assertEquals("AA000201E8030000BB", lastFrame());
        assertFalse(onScreen(f0));

        eq.findViewById(R.id.tv_q3).performClick();
        // A Q of 0.2 is refused, so the dialog stays on screen; a second click opens a fresh one.
        assertTrue(onScreen(answer("0.2")));
        eq.findViewById(R.id.tv_q3).performClick();
        answer("0.707");
        // Q goes out in thousandths: 0.707 becomes 707 = 0x02C3, sent as C3020000 in slot 02, and
        // is stored in _qs[channel 0][band 2].
        assertEquals("AA000302C3020000BB", lastFrame());
        assertEquals(0.707, app._qs[0][2], 0);

        eq.findViewById(R.id.btn_subw_eq).performClick();
        assertEquals(View.VISIBLE, eq.findViewById(R.id.layout_subwView).getVisibility());
        slide(eq, R.id.sb_limit, 0);
        // The subwoofer limit slider at 0 sends -96 (A0FFFFFF) as type 07 on channel 04, and the
        // label shows the same number.
        assertEquals("AA040704A0FFFFFFBB", lastFrame());
        assertEquals("-96", text(eq, R.id.tv_limit_sb));
    }

    @Test
    public void eqJoinsAPairThatReopensJoinedAndSeparates() throws Exception {
        DebugActivity main = connect();
        EQActivity eq = open(main, R.id.btn_eq, EQActivity.class);
        slide(eq, R.id.vsb_eq1, 15);
        eq.findViewById(R.id.btn_ch1).performLongClick();
        // Item 1 of the pairing chooser copies channel 00 onto 01 (type 0D, channel 00, slot 01),
        // so the earlier gain of 3 reaches both channels.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("AA000D0100000000BB", lastFrame());
        assertArrayEquals(app._boosts[0], app._boosts[1]);
        assertEquals(3, app._boosts[1][0]);

        // Reopening the screen must show the pair as one joint button instead of two channel
        // buttons.
        EQActivity again = open(main, R.id.btn_eq, EQActivity.class);
        Button joint = (Button) again.findViewById(R.id.btn_ch1_ch2_eq);
        assertEquals(View.VISIBLE, joint.getVisibility());
        assertEquals("FR Cover FL", joint.getText().toString());
        slide(again, R.id.vsb_eq2, 10);
        // While joined, moves go out on channel 05, which stands for the front pair, and both
        // stored copies take the value -2.
        assertEquals("AA050101FEFFFFFFBB", lastFrame());
        assertEquals(-2, app._boosts[0][1]);
        assertEquals(-2, app._boosts[1][1]);

        // Confirming on the joint button's long-press dialog splits the pair: the joint button
        // hides, the second channel button returns and the front EQ switch turns off.
        joint.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.INVISIBLE, joint.getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_ch2).getVisibility());
        assertFalse(app.eqSwitchState[0]);
    }

    @Test
    public void crossoverSendsSlopeAndCutoffAndJoinsAPair() throws Exception {
        DebugActivity main = connect();
        FilterActivity filter = open(main, R.id.btn_crossover, FilterActivity.class);
        filter.findViewById(R.id.tv_hpf_f0).performClick();
        answer("1000");
        // With the slope chooser still at its first item, the HPF cutoff goes out as type 04, slot
        // 00, value 1000.
        assertEquals("AA000400E8030000BB", lastFrame());
        filter.findViewById(R.id.tv_hpf_oct).performClick();
        AlertDialog slopes = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 2 and OK resends the current cutoff with slot 02, shows 12dB/Oct and swaps
        // the curve image to the matching drawable.
        shadowOf(slopes).clickOnItem(2);
        slopes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("AA000402E8030000BB", lastFrame());
        assertEquals("12dB/Oct", text(filter, R.id.tv_hpf_oct));
        ImageView curve = (ImageView) filter.findViewById(R.id.img_hpf);
        assertEquals(R.drawable.h12, shadowOf(curve.getDrawable()).getCreatedFromResId());

        filter.findViewById(R.id.tv_lpf_f0).performClick();
        // 25000 is above the range, so the same range toast appears and the dialog stays.
        assertTrue(onScreen(answer("25000")));
        assertEquals("Type in 20~20000", ShadowToast.getTextOfLatestToast());
        // A lone "." is not a number; no frame may be written and the dialog must stay open.
        int sent = amp.frames.size();
        assertTrue(onScreen(answer(".")));
        assertEquals(sent, amp.frames.size());
        filter.findViewById(R.id.tv_lpf_f0).performClick();
        answer("5000");
        // 5000 is 0x1388, sent as 88130000 under LPF type 05 and stored at _filters[0][2].
        assertEquals("AA00050088130000BB", lastFrame());
        assertEquals(5000, app._filters[0][2]);
        // OK with the shown slope kept sends and stores that slope.
        filter.findViewById(R.id.tv_hpf_oct).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("AA000402E8030000BB", lastFrame());
        // Slot 02 is stored as the slope in dB, 12, at _filters[0][0].
        assertEquals(12, app._filters[0][0]);

        filter.findViewById(R.id.btn_ch2_filter).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Type 11 is the crossover pairing frame: channel 00 copied onto slot 01, after which both
        // filter arrays match.
        assertEquals("AA00110100000000BB", lastFrame());
        assertArrayEquals(app._filters[0], app._filters[1]);
        FilterActivity again = open(main, R.id.btn_crossover, FilterActivity.class);
        assertEquals("FR Cover FL", text(again, R.id.btn_ch1_ch2_filter));
        // Cancelling the rear chooser leaves the front pair joined; separating it turns its
        // switch off.
        again.findViewById(R.id.btn_ch3_filter).performLongClick();
        // The positive button of the rear chooser must not split the front pair, which stays
        // visible with its switch on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        View front = again.findViewById(R.id.btn_ch1_ch2_filter);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertTrue(app.filterSwitchState[0]);
        front.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_ch2_filter).getVisibility());
        assertFalse(((Switch) again.findViewById(R.id.sw_ch1_ch2)).isChecked());
    }

    @Test
    public void outputSendsLevelPhaseAndMute() throws Exception {
        OutputSettingActivity output = open(connect(), R.id.btn_outputsetting, OutputSettingActivity.class);
        slide(output, R.id.sb_ch2_setting, 59);
        // Output level progress 59 gives -10 dB, so level maps as progress - 69; type 08 on
        // channel 01 for CH2.
        assertEquals("AA010800F6FFFFFFBB", lastFrame());
        assertEquals("-10dB", text(output, R.id.tv_ch2_setting));
        slide(output, R.id.sb_ch2_setting, 0);
        // Progress 0 sends the floor of -96 (A0FFFFFF) and the label reads OFF instead of a
        // number.
        assertEquals("AA010800A0FFFFFFBB", lastFrame());
        assertEquals("OFF", text(output, R.id.tv_ch2_setting));

        output.findViewById(R.id.btn_ch2_p).performClick();
        // Each phase click sends type 0A with 1 and relabels the button 180°; the mute button
        // sends type 09 with 1.
        assertEquals("AA010A0001000000BB", lastFrame());
        assertEquals("180°", text(output, R.id.btn_ch2_p));
        output.findViewById(R.id.btn_ch2_m).performClick();
        assertEquals("AA01090001000000BB", lastFrame());
        assertEquals("FL", text(output, R.id.btn_ch2_m));
    }

    @Test
    public void delayButtonsRepeatWhileHeldSendOnReleaseAndReset() throws Exception {
        TimedelayCarActivity delay = open(connect(), R.id.btn_timedelay, TimedelayCarActivity.class);
        View add = delay.findViewById(R.id.btn_fl_tdl_add);
        touch(add, MotionEvent.ACTION_DOWN);
        // A second of main-looper time with the button down lets the repeat run several times;
        // more than 3 steps proves it repeated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(add, MotionEvent.ACTION_UP);
        int held = app._tdls[1];
        assertTrue(held > 3);
        // The delay goes out as one byte through %02X, so this check holds only while the held
        // value stays below 256.
        assertEquals(String.format("AA010600%02X000000BB", held), lastFrame());
        assertEquals(held + "cm", text(delay, R.id.tv_flcm));
        // Another idle second after release must leave the value as it was, showing the repeat
        // stopped on ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(held, app._tdls[1]);

        int before = amp.frames.size();
        delay.findViewById(R.id.btn_reset_car).performClick();
        // Reset writes five frames in order, channels 00 to 04, each type 06 with value 0.
        for (int i = 0; i < 5; i++) {
            assertEquals("AA0" + i + "060000000000BB", amp.frames.get(before + i));
        }
        assertEquals("0cm", text(delay, R.id.tv_flcm));
    }

    @Test
    public void delaySlidersSendAndResetOnASecondClick() throws Exception {
        connect();
        final TimedelayActivity delay = Robolectric.buildActivity(TimedelayActivity.class).setup().get();
        slide(delay, R.id.sb_ch3, 100);
        // Progress 100 sends 100 (0x64) on channel 02 and shows 100cm as 2890us.
        assertEquals("AA02060064000000BB", lastFrame());
        assertEquals("2890us", text(delay, R.id.tv_ch3us));

        delay.findViewById(R.id.btn_reset).performClick();
        // The first reset click only warns with a toast; the delay must still read 100cm
        // afterwards.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Click again to reset".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("100cm", text(delay, R.id.tv_ch3cm));
        // The second click clears the value, writes a zero frame and stores 0.
        delay.findViewById(R.id.btn_reset).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(delay, R.id.tv_ch3cm).equals("0cm");
            }
        });
        assertEquals("AA02060000000000BB", lastFrame());
        assertEquals(0, app._tdls[2]);

        // This label moves on to the car-layout delay screen.
        delay.findViewById(R.id.tv_toPress).performClick();
        next(delay, TimedelayCarActivity.class);
    }

    @Test
    public void routingSetsAnOutputAndItsInputMixSendsGains() throws Exception {
        connect();
        RouteSettingActivity route = Robolectric.buildActivity(RouteSettingActivity.class).setup().get();
        View field = route.findViewById(R.id.et_ch3_out);
        // Only ACTION_DOWN is sent; touching the field is enough to open the sound and frequency
        // panel.
        touch(field, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, route.findViewById(R.id.layout_spinners_view).getVisibility());
        ((Spinner) route.findViewById(R.id.sp_sound)).setSelection(2);
        ((Spinner) route.findViewById(R.id.sp_frequency)).setSelection(3);
        // Idling lets the spinners' selection callbacks run before OK reads them.
        idle();
        route.findViewById(R.id.btn_noise_ok).performClick();
        // Type 21 carries the output as channel (CH3 is 02), the sound choice as slot and the
        // frequency choice as value; 2 and 3 show as IN2-Low.
        assertEquals("AA02210203000000BB", lastFrame());
        assertEquals("IN2-Low", text(route, R.id.et_ch3_out));
        assertEquals(View.INVISIBLE, route.findViewById(R.id.layout_spinners_view).getVisibility());

        // Seeding a mix gain before opening checks that the mix screen displays stored gains and
        // does not reset them.
        app._chIns[2][0] = -50;
        RouteSoundChannelActivity mix = open(route, R.id.btn_ch3_outGo, RouteSoundChannelActivity.class);
        assertEquals("CH3:OUT-IN2-Low", mix.getTitle().toString());
        assertEquals(-50, app._chIns[2][0]);
        assertEquals("-50dB", text(mix, R.id.tv_ch1_in));
        slide(mix, R.id.sb_ch6_in, 59);
        // Input gains use type 12 with the output as channel and the input as slot: CH6 input at
        // progress 59 gives -10 on output 02.
        assertEquals("AA021205F6FFFFFFBB", lastFrame());
        assertEquals(-10, app._chIns[2][5]);
    }

    @Test
    public void routingKeepsTheOtherOutputsRoutesOnASecondVisit() throws Exception {
        connect();
        RouteSettingActivity first = Robolectric.buildActivity(RouteSettingActivity.class).setup().get();
        route(first, R.id.et_ch3_out, 2, 2);
        assertEquals("AA02210202000000BB", lastFrame());
        route(first, R.id.et_ch1_out, 1, 1);
        // Finishing the first screen makes the second start from stored state alone.
        first.finish();

        RouteSettingActivity second = Robolectric.buildActivity(RouteSettingActivity.class).setup().get();
        route(second, R.id.et_ch6_out, 1, 0);
        // CH6 is channel 05 in routing frames.
        assertEquals("AA05210100000000BB", lastFrame());
        assertShowsRoute(second, R.id.et_ch3_out, 2, 2);
        ((Spinner) second.findViewById(R.id.sp_sound)).setSelection(5);
        idle();
        second.findViewById(R.id.btn_noise_return).performClick();
        assertShowsRoute(second, R.id.et_ch3_out, 2, 2);
        // This return closes the panel opened by the previous check before CH1 is inspected.
        second.findViewById(R.id.btn_noise_return).performClick();
        assertShowsRoute(second, R.id.et_ch1_out, 1, 1);
    }

    /**
     * Opens the panel for a field and checks that both spinners come up preset to that output's
     * stored route; the panel is left open.
     */
    private static void assertShowsRoute(RouteSettingActivity route, int field, int sound, int freq) {
        touch(route.findViewById(field), MotionEvent.ACTION_DOWN);
        idle();
        assertEquals(sound, ((Spinner) route.findViewById(R.id.sp_sound)).getSelectedItemPosition());
        assertEquals(freq, ((Spinner) route.findViewById(R.id.sp_frequency)).getSelectedItemPosition());
    }

    /** Touches the output field, chooses the sound and frequency, and presses OK. */
    private static void route(RouteSettingActivity route, int field, int sound, int freq) {
        touch(route.findViewById(field), MotionEvent.ACTION_DOWN);
        ((Spinner) route.findViewById(R.id.sp_sound)).setSelection(sound);
        ((Spinner) route.findViewById(R.id.sp_frequency)).setSelection(freq);
        idle();
        route.findViewById(R.id.btn_noise_ok).performClick();
    }

    @Test
    public void noiseGateSendsItsLevelAndShowsOff() throws Exception {
        connect();
        NoiseReductionActivity noise = Robolectric.buildActivity(NoiseReductionActivity.class).setup().get();
        slide(noise, R.id.sb_noise, 86);
        // Noise-gate progress 86 gives -10, so level maps as progress - 96; 0 gives -96 and shows
        // OFF.
        assertEquals("AA001800F6FFFFFFBB", lastFrame());
        slide(noise, R.id.sb_noise, 0);
        assertEquals("AA001800A0FFFFFFBB", lastFrame());
        assertEquals("OFF", text(noise, R.id.tv_noise));
    }

    @Test
    public void onlyTheLastSelectedButtonIsRed() {
        // Selecting a button turns it red and the previously selected one black, and selecting the
        // same button again keeps it red.
        MyButtonStyle style = new MyButtonStyle();
        Button first = new Button(app);
        Button second = new Button(app);
        style.btnTextColor(first);
        style.btnTextColor(second);
        style.btnTextColor(second);
        assertEquals(Color.BLACK, first.getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.red), second.getCurrentTextColor());
    }
}
