/*
 * Runs the BLE path from end to end against the Amplifier from com.lannofen.stubs: connecting
 * through the scan screen, the first frame sent, the scan timeout and the device filter, settings
 * written in one session coming back on the next connect, losing the link, and the hex helpers.
 * Tests that need a link go through HostTest.connect, which waits until the title shows the first
 * favourite name.
 */
package com.lannofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.DebugActivity;
import com.lannofen.demo.DeviceActivity;
import com.lannofen.stubs.Amplifier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class BleLinkTest extends HostTest {

    @Test
    public void connectingReadsTheAmplifierAndAConnectedLinkStartsNoScan() throws Exception {
        DebugActivity main = connect();
        // The first frame the amplifier records after connect is the read request, before any
        // setting.
        assertEquals(Amplifier.READ_REQUEST, amp.frames.get(0));
        // A progress dialog was shown for the read and is closed once the read is done.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.disconnect), ((Button) main.findViewById(R.id.btn_connect)).getText().toString());

        // With a live link the connect button opens no scan list; it only toasts.
        main.findViewById(R.id.btn_connect).performClick();
        idle();
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scanListsWhatItHearsEndsByItselfAndOnlyTheAmplifierIsPicked() throws Exception {
        // Two devices advertise, Speaker first, so row 0 is Speaker and row 1 the amplifier.
        DeviceActivity devices = open(startMain(), R.id.btn_connect, DeviceActivity.class);
        new Amplifier("Speaker", "00:11:22:33:44:66").advertise();
        amp.advertise();
        ListView list = (ListView) devices.findViewById(R.id.new_devices);
        assertEquals(2, list.getAdapter().getCount());

        // Ten seconds of main-looper time run the stop that AppManager scheduled for SCAN_PERIOD,
        // leaving no scan callback registered.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // A device that is not the amplifier is refused with a toast, and the list stays open.
        list.performItemClick(null, 0, 0);
        assertEquals("No Match", ShadowToast.getTextOfLatestToast());
        assertFalse(devices.isFinishing());
        list.performItemClick(null, 1, 1);
        // Picking the amplifier finishes the list screen with its result.
        assertTrue(devices.isFinishing());
    }

    @Test
    public void settingsWrittenToTheAmplifierFillTheTablesOnTheNextConnect() throws Exception {
        DebugActivity main = connect();
        CubicBLEDevice link = app.manager.cubicBLEDevice;
        // Frames are written to the link directly, bypassing the screens; the next connect's read
        // is expected to bring their values back.
        link.writeValue(TransUtils.hexStringToBytes("AA010102F6FFFFFFBB"));
        link.writeValue(TransUtils.hexStringToBytes("AA000402E8030000BB"));
        // The amplifier drops the link; pickAmplifier then makes a new one from the scan list.
        amp.dropLink();
        idle();

        pickAmplifier(main);
        // The app's threads fill the tables in real time, so the test polls for _filters[0][1] and
        // checks the other values only once that one has arrived.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app._filters[0][1] == 1000;
            }
        });
        // Checked after the wait: the boost and filter written above, and the config value the
        // amplifier reports.
        assertEquals(-10, app._boosts[1][2]);
        assertEquals(12, app._filters[0][0]);
        assertEquals(1, app._config);
    }

    @Test
    public void lostLinkIsToldAndConnectOfferedAgain() throws Exception {
        // After the amplifier drops the link the main screen toasts, offers Connect again, and the
        // link object still held by the manager reports not connected.
        DebugActivity main = connect();
        amp.dropLink();
        idle();
        assertEquals(main.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.connect), ((Button) main.findViewById(R.id.btn_connect)).getText().toString());
        assertFalse(app.manager.cubicBLEDevice.isConnected());
    }

    @Test
    public void hexTextAndBytesConvertBothWays() {
        // Bytes above 0x7F come out negative in Java's signed byte; Bytes2Hex with a length of 3
        // converts only the first three bytes.
        byte[] frame = TransUtils.hexStringToBytes("AA010102F6FFFFFFBB");
        assertArrayEquals(new byte[]{(byte) 0xAA, 1, 1, 2, (byte) 0xF6, -1, -1, -1, (byte) 0xBB}, frame);
        assertEquals("AA010102F6FFFFFFBB", TransUtils.Bytes2Hex(frame, frame.length));
        assertEquals("AA0101", TransUtils.Bytes2Hex(frame, 3));
    }
}
