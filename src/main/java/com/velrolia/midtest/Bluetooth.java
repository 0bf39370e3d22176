/*
 * Checks that Bluetooth can be switched on and can find at least one nearby device, then ends with
 * an activity result. onStart registers a receiver for state changes, found devices and the end of
 * discovery. If the radio is off it asks it to turn on, and a delayed check shows an error if it
 * stays off; once it is on, the local address is saved and discovery starts. Each found device is
 * listed, marks the test passed and enables the OK button. An auto-exit is scheduled, which
 * finishes through destroy() unless HandTest or HandTestAgain is running.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Bluetooth extends Activity {
    private static final String TAG = "Bluetooth";
    private static final boolean D = true;
    private BluetoothAdapter mBluetoothAdapter = null;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ListView newDevicesListView;
    private TextView mStatus;
    private Button local_ok_button;

    /**
     * Becomes true once any device is found; timeout_exit leaves only when this is true.
     */
    private boolean mTestResult;

    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Shared exit path. Pending runnables are removed so none fires after finish(). The receiver
     * is unregistered and nulled so that onDestroy does not unregister it a second time.
     */
    private void destroy(int res){
	timeout_handler.removeCallbacks(checkbtstate);
	timeout_handler.removeCallbacks(timeout_exit);
	if (mReceiver != null) {
	    unregisterReceiver(mReceiver);
	    mReceiver = null;
	}
	if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
	    mBluetoothAdapter.cancelDiscovery();
	}
	Intent mIntent = new Intent();
	setResult(res, mIntent);
	finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if(D) Log.e(TAG, "+++ ON CREATE +++");
	setContentView(R.layout.bluetooth);

	mTestResult = false;
	mStatus = (TextView)findViewById(R.id.status_textview);
	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	// With no adapter the result is RESULT_OK, the same code the error button returns.
	if(mBluetoothAdapter == null){
	    Toast.makeText(this, R.string.BT_not_avalible, Toast.LENGTH_LONG).show();
	    Intent mIntent = new Intent();
	    setResult(Activity.RESULT_OK, mIntent);
	    finish();
	} else {
	    mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
	    newDevicesListView = (ListView)findViewById(R.id.bt_device_listview);
	    newDevicesListView.setAdapter(mNewDevicesArrayAdapter);

	    local_ok_button = (Button)findViewById(R.id.widget89);
	    Button local_error_button = (Button)findViewById(R.id.widget90);


	    local_ok_button.setOnClickListener(listener);
	    local_error_button.setOnClickListener(listener2);

	    // OK stays disabled until the receiver sees at least one device.
	    local_ok_button.setEnabled(false);
	}
    }

   @Override
   public void onStart() {
	super.onStart();
	if(D) Log.e(TAG, "++ ON START ++");

	IntentFilter filter = new IntentFilter();
	filter.addAction(BluetoothDevice.ACTION_FOUND);
	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	registerReceiver(mReceiver, filter);
	// enable() returns before the radio is on, so the ACTION_STATE_CHANGED broadcast continues the
	// flow. checkbtstate only reports an error if the radio is still off after 8 s.
	if(mBluetoothAdapter.isEnabled() == false){
	    mBluetoothAdapter.enable();
	    mStatus.setText(R.string.BT_Enableing);
	    timeout_handler.removeCallbacks(checkbtstate);
	    timeout_handler.postDelayed(checkbtstate, 8000);
	} else {
	    mStatus.setText(R.string.BT_Enabled);
	    SaveBtAdrres();
	    timeout_handler.removeCallbacks(checkbtstate);
	    doDiscovery();
	}
    }


    /**
     * Stores the local adapter address under key "address" in private preferences "Bt_addr".
     * commit() writes synchronously. It runs every time the radio is seen on and on every found
     * device.
     */
    public void SaveBtAdrres(){
	String btAddres = mBluetoothAdapter.getAddress();
	Log.v(TAG, "jorell::SaveBtAdrres==" + btAddres);
        SharedPreferences.Editor mBtAddress =getSharedPreferences("Bt_addr", MODE_PRIVATE).edit();
        mBtAddress.putString("address", btAddres);
        mBtAddress.commit();
    }

    @Override
    protected void onDestroy() {
	timeout_handler.removeCallbacks(checkbtstate);
	timeout_handler.removeCallbacks(timeout_exit);
	// After destroy() has run, mReceiver is null and this step is skipped.
	if (mBluetoothAdapter != null && mReceiver != null) {
	    unregisterReceiver(mReceiver);
	    mReceiver = null;
	}
	super.onDestroy();
    }

    /**
     * Number of list entries as of the last ACTION_FOUND; it stays 0 if nothing was found.
     */
    private int mCount = 0;
    private Handler timeout_handler = new Handler();

    private Runnable timeout_exit = new Runnable() {
 	public void run() {
	    timeout_handler.removeCallbacks(checkbtstate);
	    timeout_handler.removeCallbacks(timeout_exit);
	    Log.d(TAG,"run--now switch to judge page");
	    // If the test has not passed or a hand test is running, nothing happens and the user must
	    // press a button.
	    if(mTestResult == true && HandTest.mIsRunning == false
		&& HandTestAgain.mIsRunning == false){
		destroy(Activity.RESULT_FIRST_USER);
	    }
 	}
    };

    private Runnable checkbtstate = new Runnable() {
 	public void run() {
	    timeout_handler.removeCallbacks(checkbtstate);
            // Only updates the text; it neither retries nor exits.
            if(mBluetoothAdapter.isEnabled() == false){
		mStatus.setText(R.string.bt_enable_error);
            }
 	}
    };

    private void doDiscovery(){
	if(D) Log.d(TAG, "doDiscovery()");
	// Cancelling first makes a discovery that is already running start over.
	if(mBluetoothAdapter.isDiscovering()){
	    mBluetoothAdapter.cancelDiscovery();
	}
	mBluetoothAdapter.startDiscovery();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
	    	if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
		     	==BluetoothAdapter.STATE_ON){
		    mStatus.setText(R.string.BT_Enabled);
		    SaveBtAdrres();
		    timeout_handler.removeCallbacks(checkbtstate);
		    doDiscovery();
		} else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
		     	==BluetoothAdapter.STATE_OFF){
		    // The radio was switched off during the test, so it is re-enabled and checked again
		    // after 3 s.
		    mBluetoothAdapter.enable();
		    mStatus.setText(R.string.BT_Enableing);
		    timeout_handler.removeCallbacks(checkbtstate);
		    timeout_handler.postDelayed(checkbtstate, 3000);
		}
	    } else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	// Entries are "name\naddress"; a device reported twice is listed twice, which raises
        	// the count.
        	mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		SaveBtAdrres();
		mCount = mNewDevicesArrayAdapter.getCount();
		if(mCount > 0) {
		    mTestResult = true;
		    local_ok_button.setEnabled(true);
		    timeout_handler.removeCallbacks(timeout_exit);
                    // Each find replaces the pending exit, so it fires 1 s after the latest find.
                    // Finds at 0 s and 0.5 s give an exit at 1.5 s.
                    timeout_handler.postDelayed(timeout_exit, 1000);
		}
	    } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
		if(D) Log.d(TAG, "Scan finished\n");
		// Only an empty list changes anything here; a non-empty list was already handled on
		// ACTION_FOUND.
		if(mNewDevicesArrayAdapter.getCount() == 0) {
		    if(mCount <= 0){
			mTestResult = false;
			// Opaque ARGB colour for the failure message, which shows the count and asks for a new
			// test.
			mStatus.setTextColor(0xFFFF0033);
			mStatus.setText(getString(R.string.BT_scan_over).toString() + 
				getString(R.string.btdevicenum).toString() + mCount + "\n" +
				getString(R.string.testagain).toString());
		    } else {
			mTestResult = true;
			local_ok_button.setEnabled(true);
			mStatus.setText(getString(R.string.BT_scan_over).toString() + 
				getString(R.string.btdevicenum).toString() + mCount);
			    timeout_handler.removeCallbacks(timeout_exit);
                            timeout_handler.postDelayed(timeout_exit, 1000);
		    }
		}
	    }
	}
    };

    /**
     * OK returns RESULT_FIRST_USER, the same code as the automatic exit.
     */
    View.OnClickListener listener = new View.OnClickListener() {
	public void onClick(View v) {
	    destroy(Activity.RESULT_FIRST_USER);
	}
    };

    /**
     * The error button returns RESULT_OK.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {
	public void onClick(View v) {
	    destroy(Activity.RESULT_OK);
	}
    };


    // Hardware keys are swallowed during the test; releasing HOME ends it.
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event){
	switch(event.getKeyCode()){
	case KeyEvent.KEYCODE_HOME:
	    if(event.getAction()==KeyEvent.ACTION_UP){
		// Result code 2, unlike RESULT_OK (-1) or RESULT_FIRST_USER (1). There is no break, so the
		// event falls through and is consumed.
		destroy(2);}
	case KeyEvent.KEYCODE_VOLUME_UP:
	case KeyEvent.KEYCODE_VOLUME_DOWN:
	case KeyEvent.KEYCODE_BACK:
	case KeyEvent.KEYCODE_SEARCH:
	case KeyEvent.KEYCODE_ENTER:
	case KeyEvent.KEYCODE_CALL:
	case KeyEvent.KEYCODE_ENDCALL:
	case KeyEvent.KEYCODE_HEADSETHOOK:
	case KeyEvent.KEYCODE_CAMERA:
	case KeyEvent.KEYCODE_FOCUS:
	case KeyEvent.KEYCODE_POWER:
	case KeyEvent.KEYCODE_MENU:
	case KeyEvent.KEYCODE_DPAD_UP:
	case KeyEvent.KEYCODE_DPAD_DOWN:
	case KeyEvent.KEYCODE_DPAD_LEFT:
	case KeyEvent.KEYCODE_DPAD_RIGHT:
	case KeyEvent.KEYCODE_DPAD_CENTER:
	    return true;
	default:
	    break;
	}
	return super.dispatchKeyEvent(event);
    }

}
