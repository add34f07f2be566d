/*
 * Requests the A2DP profile proxy from an adapter and passes it, cast to BluetoothA2dp, to the
 * Callback given at construction. request must be called first, and the proxy arrives later
 * through onServiceConnected. Disconnection is ignored.
 */
package com.evvalor.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Обертка над BluetoothProfile.ServiceListener {@link BluetoothProfile.ServiceListener} что бы ловить подключение
 * A2DP профайла и передать его в callback.
 */
public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener {

    private Callback mCallback;

    public BluetoothA2DPRequester(Callback callback) {
        mCallback = callback;
    }

    public void request(Context context, BluetoothAdapter adapter) {
        adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // A null callback is allowed; the proxy is then received but not passed on.
        if (mCallback != null) {
            mCallback.onA2DPProxyReceived((BluetoothA2dp) proxy);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Do nothing
    }

    public interface Callback {
        void onA2DPProxyReceived(BluetoothA2dp proxy);
    }
}
