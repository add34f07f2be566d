/*
 * Plays the phone's side for the app under Robolectric. Its helpers set up the default adapter,
 * build remote devices and broadcast intents, and push those intents through the main looper, and
 * the other tests reuse them. run is a manual driver: it bonds the devices named in -Dbonded,
 * opens MainActivity, reports Bluetooth on and presses the scan button. It then delivers one found
 * broadcast per -Dfound pair and prints the debug text.
 */
package com.evvalor.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Start: plays the phone's part for the app, as Android would on a device. Robolectric is the
 * host; -Dbonded names the paired devices and -Dfound the "name/RSSI" pairs that a scan sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // With no -Dbonded property, the split yields one empty string, which bluetoothOff skips,
        // so nothing is bonded.
        BluetoothAdapter adapter = bluetoothOff(System.getProperty("bonded", "").split(","));
        // Found devices get address bytes from 16 upward, so they stay apart from bonded ones,
        // which are numbered from 0, as long as fewer than 16 are bonded.
        int n = 16;
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This stands in for the broadcast the system would send once the activity has switched
        // Bluetooth on.
        deliver(stateChanged(BluetoothAdapter.STATE_ON));
        activity.findViewById(R.id.bt_get).performClick();
        for (String pair : System.getProperty("found", "").split(",")) {
            // The empty entry from a missing property or a trailing comma is skipped. Any other
            // entry must be name/RSSI with a number in short range, or parsing throws.
            if (!pair.isEmpty()) {
                String[] nameRssi = pair.split("/");
                deliver(found(device(adapter, nameRssi[0], n++), Short.parseShort(nameRssi[1])));
            }
        }
        System.out.println(((TextView) activity.findViewById(R.id.debug)).getText());
    }

    /** Turns the phone's Bluetooth off, bonds the named devices (null: one with no name) and offers the A2DP service. */
    static BluetoothAdapter bluetoothOff(String... bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        for (String name : bonded) {
            // Empty names are skipped but null is kept, so a null name gives a bonded device with
            // no name.
            if (!"".equals(name)) {
                // The set's current size serves as the address byte, so each kept name gets its
                // own address: 00, 01, and so on.
                devices.add(device(adapter, name, devices.size()));
            }
        }
        shadowOf(adapter).setBondedDevices(devices);
        // A fresh proxy is installed on every call, so each setup offers A2DP regardless of
        // earlier tests.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp(adapter));
        return adapter;
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String name, int n) {
        // n becomes the last address byte as two hex digits; for example, 26 gives
        // 00:11:22:33:44:1A.
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", n));
        shadowOf(device).setName(name);
        return device;
    }

    static Intent stateChanged(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    static Intent found(BluetoothDevice device, short rssi) {
        return new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
    }

    /** Sends a broadcast as the phone would and lets the main thread hand it to the receivers. */
    static void deliver(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the pending receivers before this returns, so callers can
        // assert immediately afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether connect(BluetoothDevice) ran on the A2DP proxy: the framework's method logs it. */
    static boolean connectCalled() {
        // This reads the captured framework log, so it reports any connect logged so far in the
        // test, not only the latest one.
        return ShadowLog.getLogsForTag("BluetoothA2dp").stream().anyMatch(l -> l.msg.startsWith("connect("));
    }

    static BluetoothA2dp a2dp(BluetoothAdapter adapter) {
        // The proxy is built through its non-public constructor by reflection and is bound to the
        // application context and the given adapter.
        return ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter.class, adapter));
    }
}
