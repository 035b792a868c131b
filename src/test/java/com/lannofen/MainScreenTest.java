/*
 * Drives the main screen, DebugActivity, through its flows: the defaults stored on first start,
 * Bluetooth being off or missing, saving and loading .clx presets in the external-storage folder,
 * storing and recalling favourites on the amplifier, what happens after the link is lost, the
 * hidden password reveal, leaving with Back, and pairing an audio headset from the scan screen.
 * A2dpProfile replaces Robolectric's A2DP shadow in one test to record connect calls, and
 * headset() feeds a device into the found-device broadcast.
 */
package com.lannofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.demo.DebugActivity;
import com.lannofen.demo.DeviceActivity;
import com.lannofen.util.EditFavoriteActivity;
import com.lannofen.util.FileListActivity;
import com.lannofen.util.SaveData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class MainScreenTest extends HostTest {

    /**
     * The folder SaveData writes to, built here separately so the test checks the real path on
     * external storage.
     */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "CLX_FS/MDA410");
    }

    /**
     * Opens the name prompt and answers it; the dialog is returned so the caller can check whether
     * it closed.
     */
    private static AlertDialog saveToPhone(DebugActivity main, String name) {
        main.findViewById(R.id.btn_savetophone).performClick();
        return answer(name);
    }

    @Test
    public void firstStartStoresTheFavouriteNamesAndPassword() throws Exception {
        // First start stores five names Favorite 1 to Favorite 5, the password 8888, and
        // isFirstRun as false.
        startMain();
        SharedPreferences prefs = app.getSharedPreferences("favorite", Context.MODE_PRIVATE);
        for (int i = 1; i <= 5; i++) {
            assertEquals("Favorite " + i, prefs.getString("fav" + i, null));
        }
        assertEquals("8888", prefs.getString("password", null));
        assertFalse(prefs.getBoolean("isFirstRun", true));
    }

    @Test
    public void bluetoothOffIsAskedForAndRefusingEndsTheApp() throws Exception {
        // Bluetooth is switched off before the screen starts, so starting it asks for Bluetooth
        // with the enable intent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DebugActivity main = startMain();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing, with RESULT_CANCELED through onActivityResult, ends the main screen.
        shadowOf(main).receiveResult(request, DebugActivity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndEnds() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only created, not resumed: the toast and the finish are expected to have happened by the
        // end of create.
        DebugActivity main = Robolectric.buildActivity(DebugActivity.class).create().get();
        assertEquals(main.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void saveToPhoneWritesTheTablesAndRefusesAnEmptyName() throws Exception {
        DebugActivity main = startMain();
        // An empty name gets a toast, and the prompt stays open for another try.
        AlertDialog empty = saveToPhone(main, "");
        assertEquals("can not empty", ShadowToast.getTextOfLatestToast());
        assertTrue(onScreen(empty));

        // Set before saving, so the file is shown to carry a non-zero table value.
        app._boosts[1][2] = -10;
        AlertDialog named = saveToPhone(main, "bass");
        assertFalse(onScreen(named));
        String saved = new String(Files.readAllBytes(new File(folder(), "bass.clx").toPath()), StandardCharsets.UTF_8);
        // The file is the flag CLX_COM, the ## that SaveData.getFile splits on, then 2520 hex
        // characters: 140 frames of 18 characters, 9 bytes, each.
        assertTrue(saved.startsWith("CLX_COM##AA00010000000000BB"));
        assertEquals(2520, saved.length() - "CLX_COM##".length());
        // The boost of -10 is stored as the same frame BleLinkTest writes for that value.
        assertTrue(saved.contains("AA010102F6FFFFFFBB"));
    }

    @Test
    public void loadSendsTheSavedFileToTheAmplifierAndTitlesIt() throws Exception {
        connect();
        // A second main screen is started over the connected one; the link is held by app.manager,
        // so this screen still reaches the amplifier.
        DebugActivity main = startMain();
        // Set, saved, then reset to 0, so the values asserted after loading can only have come
        // from the file.
        app._boosts[2][3] = 5;
        app._filters[4][2] = 250;
        saveToPhone(main, "bass");
        app._boosts[2][3] = 0;
        app._filters[4][2] = 0;

        // Load closes the main screen and opens the file list.
        main.findViewById(R.id.btn_Load).performClick();
        assertTrue(main.isFinishing());
        FileListActivity files = next(main, FileListActivity.class);
        ListView list = (ListView) files.findViewById(R.id.lv_file);
        // The list holds file names with their .clx extension.
        assertEquals("bass.clx", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Picking a file starts the main screen again with it.
        final DebugActivity loaded = next(files, DebugActivity.class);
        // The frames are sent from app threads in real time, so the test polls until the title
        // turns to the file name without its extension.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(loaded, R.id.tv_title_main).equals("bass");
            }
        });
        assertEquals(5, app._boosts[2][3]);
        assertEquals(250, app._filters[4][2]);
        // One read request from connect plus 140 frames, the same count as the file holds.
        assertEquals(1 + 140, amp.frames.size());
        // The frame for the changed boost is among those sent.
        assertTrue(amp.frames.contains("AA02010305000000BB"));
    }

    @Test
    public void aFileOfAnotherKindIsRefused() throws Exception {
        // Written with SaveData directly; only the flag before ## differs from a preset's form.
        SaveData.saveToPhone("other", "CLX_XYZ##AA01010000000000BB");
        DebugActivity main = startMain();
        // Starts the load the way FileListActivity does, without the list.
        DebugActivity.actionStart(main, "other.clx", true);
        next(main, DebugActivity.class);
        // No link was made in this test; the flag alone leads to the File Wrong toast.
        idle();
        assertEquals("File Wrong.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesAreSavedRenamedAndRecalled() throws Exception {
        DebugActivity main = connect();
        main.findViewById(R.id.btn_savetoamp).performClick();
        // Item 1 of the save dialog sends one frame to the amplifier and toasts Saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("AA000C0200000000BB", lastFrame());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btn_savetoamp).performClick();
        // The dialog's positive button opens EditFavoriteActivity instead of saving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        EditFavoriteActivity edit = next(main, EditFavoriteActivity.class);
        EditText third = (EditText) edit.findViewById(R.id.tv_fav3);
        // The edit screen shows the names stored on first start.
        assertEquals("Favorite 3", third.getText().toString());
        third.setText("Bass");
        edit.findViewById(R.id.btn_favEditOK).performClick();
        assertTrue(edit.isFinishing());
        // Pausing and resuming the main screen lets it read again the names that
        // EditFavoriteActivity applied.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);

        main.findViewById(R.id.tvPopup).performClick();
        AlertDialog recall = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the recall list now shows the renamed third favourite.
        assertEquals("Bass", shadowOf(recall).getItems()[2].toString());
        // Recalling sends one frame, titles the screen with the name, and leaves a progress dialog
        // showing.
        shadowOf(recall).clickOnItem(2);
        assertEquals("AA00100300000000BB", lastFrame());
        assertEquals("Bass", text(main, R.id.tv_title_main));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void afterTheLinkIsLostNothingIsToldAsSavedLoadedOrAwaited() throws Exception {
        DebugActivity main = connect();
        // A preset is saved while the link is up, so it can be loaded after the link drops.
        saveToPhone(main, "bass");
        amp.dropLink();
        idle();
        main.findViewById(R.id.btn_savetoamp).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // With the link down, storing to a slot toasts No Connect instead of Saved.
        assertEquals("No Connect", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.tvPopup).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        // Recalling without a link leaves no progress dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        DebugActivity.actionStart(main, "bass.clx", true);
        final DebugActivity loaded = next(main, DebugActivity.class);
        // Taken right after the new screen starts: the load shows this dialog while it waits.
        final ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Once the dialog closes, the load is expected to have toasted No Connect and left the
        // title alone.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !waiting.isShowing();
            }
        });
        assertEquals("No Connect", ShadowToast.getTextOfLatestToast());
        assertFalse(text(loaded, R.id.tv_title_main).equals("bass"));
    }

    @Test
    public void tappingOneToFourInOrderShowsThePasswordForASecond() throws Exception {
        DebugActivity main = startMain();
        final TextView password = (TextView) main.findViewById(R.id.tv_password_show);
        // 1, 3, 4 skips 2, so the taps do not count.
        for (int id : new int[]{R.id.tv_1, R.id.tv_3, R.id.tv_4}) {
            main.findViewById(id).performClick();
        }
        assertEquals(View.INVISIBLE, password.getVisibility());

        // Tapping 1, 2, 3, 4 in order reveals the stored password.
        for (int id : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4}) {
            main.findViewById(id).performClick();
        }
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals("8888", password.getText().toString());
        // The password hides itself after about a second, so main-looper time runs until it is
        // invisible.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return password.getVisibility() == View.INVISIBLE;
            }
        });
    }

    @Test
    public void backAsksAndYesDropsTheLinkAndEndsTheApp() throws Exception {
        DebugActivity main = connect();
        // onKeyDown consumes Back and only asks; the screen keeps running until the answer.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        // Yes clears the manager's link, closes the GATT client the amplifier saw opened, finishes
        // the screen and kills the process.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app.manager.cubicBLEDevice);
        assertTrue(shadowOf(shadowOf(amp.device).getBluetoothGatts().get(0)).isClosed());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pairingBondsTheHeadsetNamedBtAudioOnly() throws Exception {
        DeviceActivity devices = open(startMain(), R.id.btn_connect, DeviceActivity.class);
        // After button_exit on the scan screen, found-device broadcasts are expected to lead to
        // bonding.
        devices.findViewById(R.id.button_exit).performClick();
        BluetoothDevice other = headset("Speaker", "00:11:22:33:44:88", BluetoothDevice.BOND_NONE);
        BluetoothDevice headset = headset("BT Audio", "00:11:22:33:44:77", BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
        // Both are headsets of the same class, but only the one named BT Audio is bonded, so the
        // name decides.
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
    }

    /** The A2DP profile, as far as the pairing flow uses it: it keeps each device it connects. */
    @Implements(BluetoothA2dp.class)
    public static class A2dpProfile extends ShadowBluetoothA2dp {
        /**
         * Static, so the test can read what the shadow recorded; it outlives each test, hence the
         * clear at the start of the test that uses it.
         */
        static final List<BluetoothDevice> connected = new ArrayList<>();

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            // Records the device and reports success instead of connecting.
            connected.add(device);
            return true;
        }
    }

    @Test
    @Config(shadows = A2dpProfile.class)
    public void pairingConnectsAHeadsetBondedBeforeOnceAndLeavesOtherBonds() throws Exception {
        A2dpProfile.connected.clear();
        // Gives the adapter an A2DP proxy made through the shadow, so the pairing code gets a
        // profile whose connect is recorded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        DeviceActivity devices = open(startMain(), R.id.btn_connect, DeviceActivity.class);
        // Clicked twice; the single-entry check later shows that the second click adds no second
        // connect.
        devices.findViewById(R.id.button_exit).performClick();
        devices.findViewById(R.id.button_exit).performClick();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        // Another device losing its bond is broadcast; no connect is expected for it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        idle();

        // A BT Audio headset that is already bonded is connected over A2DP once.
        BluetoothDevice headset = headset("BT Audio", "00:11:22:33:44:77", BluetoothDevice.BOND_BONDED);
        assertEquals(Collections.singletonList(headset), A2dpProfile.connected);

        // After the scan screen is destroyed, the same found broadcast leads to no further
        // connect.
        new Instrumentation().callActivityOnDestroy(devices);
        headset("BT Audio", "00:11:22:33:44:77", BluetoothDevice.BOND_BONDED);
        assertEquals(1, A2dpProfile.connected.size());
    }

    /** A headset of that name and bond state is found; bonding it would succeed. */
    private BluetoothDevice headset(String name, String address, int bondState) {
        // The shadow settings below go on this device object, the one put in the broadcast.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        // Makes createBond report success.
        shadowOf(device).setCreatedBond(true);
        // Built through its int constructor, since BluetoothClass has no public one.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        // Sent through the app's sendBroadcast; idle then runs the receivers on the main looper.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        return device;
    }
}
