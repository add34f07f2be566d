/*
 * Robolectric tests of BluetoothLocator and BluetoothA2DPRequester. Launcher drives them with
 * broadcasts, and the tests check what reaches a ResultCallback, what is logged under "+++" and
 * whether the A2DP proxy's connect ran. Each result is kept in heard as a "code,data" string, so a
 * report with code 0 and data 1 appears as "0,1".
 */
package com.evvalor.bluetooth;

import static com.evvalor.bluetooth.Launcher.connectCalled;
import static com.evvalor.bluetooth.Launcher.deliver;
import static com.evvalor.bluetooth.Launcher.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLocatorTest {

    private final List<String> heard = new ArrayList<String>();
    private final ResultCallback<Integer> listener = (code, data) -> heard.add(code + "," + data);
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Starts with Bluetooth off and the given device bonded, then the adapter reports state. */
    private void startOffThenReport(String bondedName, int state) {
        Launcher.bluetoothOff(bondedName);
        new BluetoothLocator(context).start(listener);
        // Checking that heard is still empty before the broadcast shows that start reports nothing
        // while Bluetooth is off, until the adapter's state arrives.
        assertTrue(heard.isEmpty());
        deliver(Launcher.stateChanged(state));
    }

    private static boolean logged(String message) {
        // Only the "+++" tag is searched, and the whole message must match exactly, not just a
        // prefix.
        return ShadowLog.getLogsForTag("+++").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void startReportsAtOnceWhenOnAndAfterConnectWhenOff() {
        // With the adapter already on, start reports straight away and connects nothing, so no
        // state broadcast is needed.
        shadowOf(adapter).setEnabled(true);
        new BluetoothLocator(context).start(listener);
        assertEquals(List.of("0,1"), heard);
        assertFalse(connectCalled());

        // Clearing heard lets the second half assert exactly one report from the off-then-on path.
        heard.clear();
        startOffThenReport("HC-06", BluetoothAdapter.STATE_ON);
        assertTrue(connectCalled());
        assertEquals(List.of("0,1"), heard);
    }

    @Test
    public void errorStateOrNoBondedHc06MeansNoConnectAndNoReport() {
        // ERROR stops the flow before connecting: the error message is logged and "Connecting..."
        // never is.
        startOffThenReport("HC-06", BluetoothAdapter.ERROR);
        assertTrue(logged("There was an error enabling the Bluetooth Adapter."));
        assertFalse(logged("Connecting..."));

        // Neither a bonded device with another name nor one with a null name leads to a connect.
        // Both end in the "Cannot do nothing!" log, with no exception logged.
        startOffThenReport("Speaker", BluetoothAdapter.STATE_ON);
        startOffThenReport(null, BluetoothAdapter.STATE_ON);
        assertFalse(logged("Exception connecting"));
        assertTrue(logged("Cannot do nothing!"));
        assertFalse(connectCalled());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void newScanKeepsOnlyItsDevicesAndTheNewestRssiPerAddress() {
        BluetoothLocator locator = new BluetoothLocator(context);
        BluetoothDevice speaker = device(adapter, "Speaker", 1);
        locator.startLocate(listener);
        deliver(Launcher.found(device(adapter, "Watch", 2), (short) -42));
        // A second startLocate empties the device map, which drops the Watch found by the first
        // scan.
        locator.startLocate(listener);
        assertTrue(locator.getDevices().isEmpty());
        deliver(Launcher.found(speaker, (short) -70));
        deliver(Launcher.found(speaker, (short) -50));
        assertEquals(1, locator.getDevices().size());
        // heard gets one entry per found broadcast (Watch, then Speaker twice, gives 3), even
        // though the map keeps a single Speaker entry.
        assertEquals(3, heard.size());
        // Entries are keyed by address, so the later RSSI of -50 replaces the earlier -70.
        assertEquals(-50f, locator.getDevices().get(speaker.getAddress()).strength, 0f);
    }

    @Test
    public void requestHandsTheA2dpProxyToItsCallbackAndANullCallbackDropsIt() {
        BluetoothA2dp proxy = Launcher.a2dp(adapter);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
        List<BluetoothA2dp> received = new ArrayList<BluetoothA2dp>();
        // received::add acts as the callback, so the test sees exactly the proxy that the shadow
        // adapter hands over.
        new BluetoothA2DPRequester(received::add).request(context, adapter);
        assertEquals(1, received.size());
        assertSame(proxy, received.get(0));
        // A null callback must not throw; the call completing is the whole check.
        new BluetoothA2DPRequester(null).request(context, adapter);
    }
}
