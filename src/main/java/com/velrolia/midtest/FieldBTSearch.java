package com.velrolia.midtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Bluetooth search test that turns the adapter on, runs a discovery and lists the addresses found.
 * The exit button stays disabled until discovery finishes, the 12 s timeout task runs or enabling fails.
 */
public class FieldBTSearch extends Activity {
	// Debugging
	private static final String TAG = "Midtest-Bluetooth";

	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 2;

	// Layout Views
	private TextView mStatus;
	private Button local_exit_button;

	private ListView mNewDevicesListView;

	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	private int mCount = 0;
	private Handler timeout_handler = new Handler();
	// Ends the search and shows the number of devices found
	private Runnable task = new Runnable() {
		public void run() {
			Log.d(TAG, "bluetooth over");
			// Runs 12000 ms after doDiscovery and shows the count even if discovery has already
			// finished.
			timeout_handler.removeCallbacks(checkbtstate);
			mStatus.setText(getString(R.string.btdevicenum).toString() + mCount);
			local_exit_button.setEnabled(true);
			try {
				mBluetoothAdapter.cancelDiscovery();
			} catch (Exception e2) {
			}
			// unregisterReceiver throws if the receiver is not registered. Each step is guarded on
			// its own so a failure cannot stop the other.
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
		}
	};
	// Reports an error if the adapter has not come on in time
	private Runnable checkbtstate = new Runnable() {
		public void run() {
			timeout_handler.removeCallbacks(checkbtstate);
			// Runs 6500 ms after an enable request unless STATE_ON removed it first. It sets
			// the error text and enables the exit button.
			if (!mBluetoothAdapter.isEnabled()) {
				mStatus.setText(R.string.bt_enable_error);
				local_exit_button.setEnabled(true);
			}

		}
	};

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

				switch (msg.what) {
	
				}
		}
	};

	// The BroadcastReceiver that listens for adapter state changes,
	// discovered devices and the end of discovery
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
					// STATE_ON cancels the pending enable check and starts discovery.
					mStatus.setText(R.string.BT_Enabled);
					timeout_handler.removeCallbacks(checkbtstate);
					doDiscovery();
				}

				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF)

				{
					// An adapter turned off during the test is turned back on. Removing before
					// posting keeps a single check pending.
					mBluetoothAdapter.enable();

					mStatus.setText(R.string.BT_Enableing);
					timeout_handler.removeCallbacks(checkbtstate);
					timeout_handler.postDelayed(checkbtstate, 6500);
				}

			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Duplicates are not filtered, so an address reported twice is listed and counted
				// twice.
				mNewDevicesArrayAdapter.add(device.getAddress());
				mCount = mNewDevicesArrayAdapter.getCount();
				// When discovery is finished, enable the exit button
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Log.d(TAG, "Scan finished\n");
				// Exit is enabled here, but the count is only shown when the timeout task runs.
				local_exit_button.setEnabled(true);
				if (mNewDevicesArrayAdapter.getCount() == 0) {
				}
			}
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window layout
		setContentView(R.layout.fieldbtsearch);

		mStatus = (TextView) findViewById(R.id.main_textview);
		mStatus.setText(R.string.BT_Enableing);
		mNewDevicesListView = (ListView) findViewById(R.id.bt_device_listview);
		local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);
		// Stays disabled until discovery finishes, the timeout task runs or enabling fails.
		local_exit_button.setEnabled(false);

		// Get the local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.BT_not_avalible, Toast.LENGTH_LONG)
					.show();
			Intent mIntent = new Intent();
			// 0 is RESULT_CANCELED. Finishing inside onCreate skips onStart, which relies on a
			// non-null adapter.
			setResult(0, mIntent);
			finish();
		}
		else
		{
			// Initialize the array adapter for discovered devices
			mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
			mNewDevicesListView.setAdapter(mNewDevicesArrayAdapter);			
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listen for discovery results and adapter state changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before enable() so the STATE_ON broadcast is not missed.
		registerReceiver(mReceiver, filter);
		Log.e(TAG, "++ ON START ++");
		// If BT is not on, enable it and check again after a timeout
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			
			mStatus.setText(R.string.BT_Enableing);
			timeout_handler.removeCallbacks(checkbtstate);
			// If the adapter is still off 6.5 s later, checkbtstate shows an error.
			timeout_handler.postDelayed(checkbtstate, 6500);

		} else {
			timeout_handler.removeCallbacks(checkbtstate);
			doDiscovery();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		// Drop pending timeouts and the receiver
		try {
			// Dropping both runnables keeps them from touching the views after destroy.
			timeout_handler.removeCallbacks(checkbtstate);
			timeout_handler.removeCallbacks(task);
		} catch (Exception e1) {
		}
		try {
			// The timeout task may already have unregistered the receiver, and the exception that
			// follows is ignored.
			unregisterReceiver(mReceiver);
		} catch (Exception e1) {
		}

	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		Log.d(TAG, "doDiscovery()");
		// The timeout is posted before startDiscovery, so the summary and the exit button arrive
		// 12 s later even if discovery never starts.
		timeout_handler.postDelayed(task, 12000);
		// Indicate scanning in the status text
		mStatus.setText(R.string.btsearchwait);

		// If we're already discovering, stop it
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBluetoothAdapter.startDiscovery();
	}

	// Swallow hardware keys so the test cannot be left through them
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Returning true consumes the key. Every other key goes through normal dispatch.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			result = true;
			break;
		default:
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
}
