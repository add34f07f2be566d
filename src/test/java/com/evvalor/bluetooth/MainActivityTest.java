/*
 * Robolectric tests of MainActivity as a whole. They cover its views, switching Bluetooth on and
 * then connecting a bonded HC-06 once the on state is broadcast, listing found devices with a
 * distance, and leaving no receiver registered after destroy.
 */
package com.evvalor.bluetooth;

import static com.evvalor.bluetooth.Launcher.connectCalled;
import static com.evvalor.bluetooth.Launcher.deliver;
import static com.evvalor.bluetooth.Launcher.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithScanButtonAndTextView() {
        Activity activity = open();
        assertTrue(activity.findViewById(R.id.bt_get) instanceof Button);
        assertTrue(activity.findViewById(R.id.debug) instanceof TextView);
    }

    @Test
    public void switchesBluetoothOnThenConnectsBondedHc06() {
        BluetoothAdapter adapter = Launcher.bluetoothOff("HC-06");
        open();
        // Opening the activity turns the adapter on, but the connect waits for the STATE_ON
        // broadcast that follows.
        assertTrue(adapter.isEnabled());
        assertFalse(connectCalled());
        deliver(Launcher.stateChanged(BluetoothAdapter.STATE_ON));
        assertTrue(connectCalled());
    }

    @Test
    public void scanListsEachFoundDeviceWithItsDistance() {
        BluetoothAdapter adapter = Launcher.bluetoothOff();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        activity.findViewById(R.id.bt_get).performClick();
        assertTrue(adapter.isDiscovering());
        deliver(Launcher.found(device(adapter, "Speaker", 1), (short) -70));
        deliver(Launcher.found(device(adapter, "Watch", 2), (short) -42));
        String text = ((TextView) activity.findViewById(R.id.debug)).getText().toString();
        // Each device takes one line ending in \r\n, so two devices split into exactly two parts.
        assertEquals(2, text.split("\r\n").length);
        // The number shown comes from RSSI: -70 shows as 7.0 and -42 as 4.2, the magnitude divided
        // by ten.
        assertTrue(text.contains("Speaker 7.0\r\n"));
        assertTrue(text.contains("Watch 4.2\r\n"));
        controller.destroy();
        // After destroy, no receiver the activity registered may remain with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
