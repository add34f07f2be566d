/*
 * Switches Bluetooth on, connects A2DP to a bonded device, and scans for nearby devices. start
 * ensures the adapter is on. When start had to switch the adapter on, the state callback requests
 * the A2DP proxy and connects it by reflection to the bonded device named TARGET_DEVICE_NAME.
 * startLocate runs a discovery scan whose found-device broadcasts fill seenDevices and ping the
 * caller's listener each time. Receivers registered by start and startLocate stay on the context
 * until stop unregisters them.
 */
package com.evvalor.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothLocator {

	/**
	 * Exact, case-sensitive name matched against bonded devices; no other paired device is
	 * connected.
	 */
	private static final String TARGET_DEVICE_NAME = "HC-06";
	private final Context context;
	private BluetoothAdapter mAdapter;
	private DiscoveryBroadcastReceiver mDiscoverReceiver;
	private BluetoothBroadcastReceiver mStateReceiver;
	/**
	 * Results of the current scan, keyed by MAC address; cleared by each startLocate.
	 */
	private HashMap<String, SeeDev> seenDevices;
	/**
	 * Told (0, 1) once Bluetooth is usable or the reflective connect returned; null means no one
	 * is told.
	 */
	private ResultCallback<Integer> extConnectedListener = null;
	/**
	 * Told (0, 1) after every found device; the device itself is read from getDevices, not from
	 * the callback data.
	 */
	private ResultCallback<Integer> extFoundOneListener = null;

	public BluetoothLocator(Context context) {
		this.context = context;
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.seenDevices = new HashMap<String, BluetoothLocator.SeeDev>();
	}

	/**
	 * When Bluetooth is already on, the listener gets (0, 1) at once and no A2DP connection is
	 * attempted; connecting only follows the adapter being switched on here, and the listener
	 * gets (0, 1) after connect.
	 */
	public void start(ResultCallback<Integer> extConnectedListener) {
		this.extConnectedListener = extConnectedListener;
		Log.i("+++", "HELLO");
		if (mAdapter.isEnabled()) {
			Log.i("+++", "EASY!");
			//если блютуз был включен
			if (extConnectedListener != null)
				extConnectedListener.onResult(0, 1);
		}else {
			Log.i("+++", "NOT EASY!");
			//блютуз выключен 
			if (mAdapter.enable()) {
				Log.i("+++", "Switching BT on...");
				mStateReceiver = BluetoothBroadcastReceiver.register(bluetoothListener, context);
			} else {
				Log.e("+++", "Unable to enable Bluetooth. " +
						"Is Airplane Mode enabled?");
			}
		}
	}

	/**
	 *  Слушать состояние включения блютуз
	 */
	BluetoothBroadcastReceiver.Callback bluetoothListener =
			new BluetoothBroadcastReceiver.Callback() {
		@Override
		public void onBluetoothError() {
			Log.e("+++", "There was an error enabling the Bluetooth Adapter.");
		}

		@Override
		public void onBluetoothConnected() {
			Log.i("+++", "BT is on!");

			Log.i("+++", "Connecting...");
			// Any exception from starting the proxy request is logged here rather than escaping
			// the state callback.
			try {
				// Опрашиваемся на подключение A2DP
				new BluetoothA2DPRequester(connectedListener)
						.request(context, mAdapter);
			} catch (Exception e) {
				Log.e("+++", "Exception connecting");
			}
		}
	};


	/**
	 *  Слушать подключение a2dp
	 */
	BluetoothA2DPRequester.Callback connectedListener =
			new BluetoothA2DPRequester.Callback() {
		@Override
		public void onA2DPProxyReceived(BluetoothA2dp proxy) {
			Log.i("+++", "DO Connecting:");
			Method connect = getConnectMethod();
			BluetoothDevice targetDevice =
					findBondedDeviceByName(mAdapter, TARGET_DEVICE_NAME);

			// Both the reflective method and the bonded target are needed; if either is null the
			// connect step is skipped and only an error is logged.
			if ((connect != null) && (targetDevice != null)) {
				try {
					// getDeclaredMethod is used for the lookup, so access is forced before
					// invoking it on the proxy.
					connect.setAccessible(true); 
					connect.invoke(proxy, targetDevice);
					if(extConnectedListener != null) {
						extConnectedListener.onResult(0, 1);
					}
				} catch (InvocationTargetException e) {
					Log.e("+++", "Unable to invoke connect(BluetoothDevice) " +
							"method on proxy. " + e.toString());

				} catch (IllegalAccessException e) {
					Log.e("+++", "Illegal Access! " + e.toString());
				}
			} else {
				Log.e("+++", "Cannot do nothing!");
			}
			// Runs on every path, so each proxy is released after this single connect attempt.
			mAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
		}
	};




	/**
	 * Получаем метод connect у a2dp профайла
	 */
	private Method getConnectMethod() {
		// Получаем метод connect - используя рефлексию
		Method connect = null;
		// Yields null instead of throwing when the method is absent, which the caller treats as
		// unable to connect.
		try {
			connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
		} catch (NoSuchMethodException e) {
			Log.e("+++", "Unable to find connect(BluetoothDevice) " +
					"method in BluetoothA2dp proxy.");
		}

		return connect;
	}

	/**
	 * Ищем девайс по имени (в подключенных)
	 */
	private static BluetoothDevice findBondedDeviceByName(
			BluetoothAdapter adapter, String name) {
		// Returns the first match in the set's iteration order; a device with a null name never
		// matches because name.equals(null) is false.
		for (BluetoothDevice device : getBondedDevices(adapter))  {
			if(name.equals(device.getName()))  {
				Log.i("+++",
						String.format("Found device with name %s and " +
								"address %s.", device.getName(),
								device.getAddress()));
				return device;
			}
		}
		Log.i("+++", String.format("Unable to find device with name %s.", name));
		return null;
	}

	/**
	 * Выдает список имен подключенных девайсов
	 */
	private static List<String> enumBondedDevices(BluetoothAdapter adapter) {
		List<String> res = new ArrayList<String>();
		for (BluetoothDevice device : getBondedDevices(adapter))  {
			res.add(device.getName());
			Log.i("+++", "E:" + device.getName());
		}
		return res;
	}

	private static Set<BluetoothDevice> getBondedDevices(
			BluetoothAdapter adapter) {
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		// A null set becomes an empty one, so callers' loops run zero times.
		if (devices == null) {
			devices = new HashSet<BluetoothDevice>();
		}
		return devices;
	}

	/**
	 * Запускаем поиск устройств
	 */
	public void startLocate(ResultCallback<Integer> findOneListener) {
		this.extFoundOneListener = findOneListener; 
		// Each scan starts from an empty map, so getDevices reflects only devices found since this
		// call.
		seenDevices.clear();

		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}

		mAdapter.startDiscovery();
		Log.i("+++", "StartDiscovery...");
		// The previous scan's receiver goes, so each found device is reported once.
		if (mDiscoverReceiver != null) {
			context.unregisterReceiver(mDiscoverReceiver);
		}
		mDiscoverReceiver = new DiscoveryBroadcastReceiver();
		context.registerReceiver(mDiscoverReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	/**
	 * Unregisters the receivers that start and startLocate registered on the context.
	 */
	public void stop() {
		// Null checks cover start finding Bluetooth already on and startLocate never having been
		// called.
		if (mStateReceiver != null) {
			context.unregisterReceiver(mStateReceiver);
		}
		if (mDiscoverReceiver != null) {
			context.unregisterReceiver(mDiscoverReceiver);
		}
	}

	private class DiscoveryBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// put replaces an earlier entry for the same address, keeping one SeeDev per MAC
				// with the newest RSSI.
				seenDevices.put(device.getAddress(), new SeeDev(device, intent));
				if(extFoundOneListener != null) {
					extFoundOneListener.onResult(0, 1);
				}
			}

		}

	}

	/**
	 * One found device: name and MAC at discovery, the broadcast's RSSI as strength, and distance
	 * filled in only by calc.
	 */
	public static class SeeDev {
		float distance;
		float koeff;
		float strength;
		String name;
		String mac;


		public SeeDev(BluetoothDevice device, Intent intent) {
			this.name  = device.getName(); 
			this.mac  = device.getAddress();
			this.strength  = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
		}
		/**
		 * Distance is minus the RSSI over ten as a float: RSSI -65 gives 6.5, and a broadcast
		 * without RSSI stores Short.MIN_VALUE, giving 3276.8.
		 */
		public void calc() {
			// Грубая оценка расстояния по уровню сигнала (RSSI)
			this.distance = -this.strength / 10;
		}
	}

	/**
	 * Returns the map the receiver writes into, so it changes as more devices are found.
	 */
	public HashMap<String, SeeDev> getDevices() {
		return seenDevices;
	}

}
