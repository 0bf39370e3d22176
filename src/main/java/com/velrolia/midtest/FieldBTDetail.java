/*
 * Shows the default Bluetooth adapter's name, address, on/off state and visibility as lines of a
 * list, with one exit button that finishes without a result. If the device has no adapter, it
 * shows a toast, sets result 0 and finishes at once. The list is filled once in onCreate and is
 * not refreshed while the screen is open.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class FieldBTDetail extends Activity {
    // Debugging
    private static final String TAG = "Midtest-Bluetooth";

    /**
     * Values compared with BluetoothAdapter.getScanMode(). Only 21 and 23 get their own text, so
     * 20 and any other value fall through to the "none" line.
     */
    public static final int SCAN_MODE_NONE = 20;
    
    public static final int SCAN_MODE_CONNECTABLE = 21;
    
    public static final int SCAN_MODE_CONNECTABLE_DISCOVERABLE = 23;
    // BT Adapter
    private BluetoothAdapter mBluetoothAdapter = null;

    // Array adapter for new devices
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private ListView mNewDevicesListView;

    View.OnClickListener listener=new View.OnClickListener(){

        @Override
        public void onClick(View v)
        {
            finish();
        }
        
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fieldbtdetail);
        mNewDevicesListView = (ListView) findViewById(R.id.bt_device_listview);
        Button  exitButton=(Button)findViewById(R.id.exit_button);
        exitButton.setOnClickListener(listener);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the device has no Bluetooth, and the list is then
        // never filled.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.BT_not_avalible, Toast.LENGTH_LONG).show();
            Intent mIntent = new Intent();
            setResult(0, mIntent);
            this.finish();
        } else {
            mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1);
            // Set ListView adapter
            mNewDevicesListView.setAdapter(mNewDevicesArrayAdapter);
            // Each entry is a label string followed by the value and a trailing newline.
            mNewDevicesArrayAdapter.add(getString(R.string.devicename)
                    .toString()
                    + mBluetoothAdapter.getName() + "\n");
            mNewDevicesArrayAdapter.add(getString(R.string.deviceaddr)
                    .toString()
                    + mBluetoothAdapter.getAddress() + "\n");
            // The enabled state is read once here, so switching Bluetooth on or off while the
            // screen is open is not shown.
            if (mBluetoothAdapter.isEnabled())
                mNewDevicesArrayAdapter.add(getString(R.string.Bluetooth)
                        .toString()
                        + getString(R.string.Enable).toString() + "\n");
            else
                mNewDevicesArrayAdapter.add(getString(R.string.Bluetooth)
                        .toString()
                        + getString(R.string.Disable).toString() + "\n");

            // Example: mode 21 shows the connectable text, 23 shows the discoverable text, and 20
            // shows the none text.
            if (mBluetoothAdapter.getScanMode() == SCAN_MODE_CONNECTABLE)
                mNewDevicesArrayAdapter.add(getString(R.string.Visibility)
                        .toString()
                        + getString(R.string.bluetooth_scan_mode_connectable)
                                .toString() + "\n");
            else if (mBluetoothAdapter.getScanMode() == SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                mNewDevicesArrayAdapter
                        .add(getString(R.string.Visibility).toString()
                                + getString(
                                        R.string.bluetooth_scan_mode_discoverable)
                                        .toString() + "\n");
            else
                mNewDevicesArrayAdapter.add(getString(R.string.Visibility)
                        .toString()
                        + getString(R.string.bluetooth_scan_mode_none)
                                .toString() + "\n");
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The listed keys, HOME and BACK among them, are consumed and do nothing here. All other
    	// keys go to the default dispatch.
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
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
    }
}
