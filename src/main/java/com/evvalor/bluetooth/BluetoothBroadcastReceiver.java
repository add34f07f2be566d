/*
 * Turns Bluetooth adapter state broadcasts into two callback events. register wraps a callback in
 * a new receiver and registers it with the context for ACTION_STATE_CHANGED; onReceive then reads
 * the new state and calls the callback. Only STATE_ON and ERROR reach the callback, and every
 * other state, such as turning on or off, is ignored.
 */
package com.evvalor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Слушает смену состояния блютуз адаптера {@link BluetoothAdapter#ACTION_STATE_CHANGED} и передает
 * включение или ошибку в callback.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private Callback mCallback;

    private BluetoothBroadcastReceiver(Callback callback) {
        mCallback = callback;
    }

    /**
     * The constructor is private, so this is the only way to create a receiver. The caller must
     * keep the returned instance in order to unregister it later.
     */
    public static BluetoothBroadcastReceiver register(Callback callback, Context context) {
        BluetoothBroadcastReceiver receiver = new BluetoothBroadcastReceiver(callback);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXTRA_STATE defaults to ERROR, so an intent without the extra is reported as
        // an error.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            mCallback.onBluetoothConnected();
        } else if (state == BluetoothAdapter.ERROR) {
            mCallback.onBluetoothError();
        }
    }

    public interface Callback {
        void onBluetoothError();

        void onBluetoothConnected();
    }
}
