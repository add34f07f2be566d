/*
 * Screen that switches Bluetooth on when created and starts a scan on each tap of bt_get. After
 * every found device, it rewrites the debug text with one name-and-distance line per device seen
 * so far. onDestroy calls stop to drop the locator's receivers.
 */
package com.evvalor.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class MainActivity extends Activity {

	private BluetoothLocator locator;
	private Button btGet;
	private TextView tvText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		this.tvText = findViewById(R.id.debug);
		this.btGet = findViewById(R.id.bt_get);

		this.locator = new BluetoothLocator(this);
		// No listener is passed, so the activity is not told when Bluetooth becomes usable.
		locator.start(null);

		btGet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				locator.startLocate(new ResultCallback<Integer>() {

					@Override
					public void onResult( int code, Integer data) {
						StringBuffer sb = new StringBuffer();
						HashMap<String, BluetoothLocator.SeeDev> devices = locator.getDevices();
						for(String mac: devices.keySet()) {
							BluetoothLocator.SeeDev device = devices.get(mac);
							// calc must run before distance is read, since SeeDev leaves distance
							// at 0 until then.
							device.calc();

							sb.append(device.name);
							sb.append(" ");
							sb.append(device.distance);
							sb.append("\r\n");

							tvText.setText(sb.toString());
						}


					}
				});

			}


		});
	}

	@Override
	protected void onDestroy() {
		locator.stop();
		super.onDestroy();
	}
}
