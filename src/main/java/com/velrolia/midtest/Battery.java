/*
 * Shows a pass or fail verdict for the battery id carried by battery-change broadcasts, and
 * returns the tester's choice to the caller as an activity result. onCreate wires the buttons and
 * builds the broadcast filter. onResume registers the receiver with that filter and onPause
 * unregisters it, so readings arrive only while the screen is in front. Only the receiver enables
 * the OK button, and only after an in-range id arrives. OK finishes with result 1, the error
 * button with -1, and a released Home key with 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Battery extends Activity {
    private final String TAG = "Midtest-chargeBattery";
    private TextView mBatteryid;
    
    /**
     * Last "batteryid" extra received; it is 0 when the broadcast lacks that extra.
     */
    private int mId;
    private boolean mBatteryidresult;
    private boolean mChargeInsert;
    private IntentFilter mIntentFilter;
    private TextView mStatus;
    Button local_ok_button;

    
    /**
     * Splits a value in tenths into whole and fractional parts, e.g. 365 gives tens 36 and
     * remainder 5, so "36.5".
     */
    private final String tenthsToFixedString(int x) {
        int tens = x / 10;
        return Integer.toString(tens) + "."
                + (x - 10 * tens);
    }
    
    private void destroy(int res){
    	Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.battery_info);
        // Built once here and reused by every registration in onResume; it matches only
        // battery-change intents.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        
        mBatteryid = (TextView) findViewById(R.id.batteryid);
        
        local_ok_button = (Button)findViewById(R.id.ok_button);
    	Button local_error_button = (Button)findViewById(R.id.error_button);
    	local_ok_button.setOnClickListener(listener);
    	local_error_button.setOnClickListener(listener2);
    	
    	TextView tv = (TextView)findViewById(R.id.testagain);
    	tv.setText(getString(R.string.testagainaftertestover).toString());
         mBatteryidresult = false;
         // OK starts disabled, so the tester cannot pass until the receiver has seen a valid id.
         local_ok_button.setEnabled(false);
    }
    
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            	int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                
                mId = 0;
                // A missing extra yields 0, which is outside the range and shows Fail. For
                // example, 500 and 1500 pass, while 499 and 1501 fail.
                mId = intent.getIntExtra("batteryid", 0);
                
                // The battery id passes only inside the accepted range
                if((mId >= 500) && (mId <= 1500)){
                	mBatteryid.setTextColor(Color.parseColor("#33FF00")); 
                	mBatteryid.setText(getString(R.string.battery_info_id_label)+getString(R.string.pass));
                	mBatteryidresult = true;
                	local_ok_button.setEnabled(true);
                }
                else{
                	mBatteryid.setTextColor(Color.parseColor("#FF0066"));
                	mBatteryid.setText(getString(R.string.battery_info_id_label)+getString(R.string.Fail));
                	// A failing reading does not touch the OK button, so once a valid id has
                	// enabled it, it stays enabled.
                	mBatteryidresult = false;
                }
            }
        }
    };
    
	public void onResume() {
        super.onResume();
        
        mStatus = (TextView) findViewById(R.id.status);
        // Battery-change broadcasts are sticky, so registering delivers the current state at once
        // and the verdict appears without waiting for the next change.
        registerReceiver(mIntentReceiver, mIntentFilter);

       
    }

    public void onPause() {
        super.onPause();
        
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        // The listed navigation, call, volume, power and enter keys are swallowed so they cannot
        // leave the test, and any other key falls through to the default dispatch.
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_ENTER:
                consumed = true;
                break;
            case KeyEvent.KEYCODE_HOME:
            	// Home is consumed on both press and release, but only the release finishes, so
            	// one press closes the screen once with result 2.
            	if (event.getAction() == KeyEvent.ACTION_UP) {
        			Intent mIntent = new Intent();
        			setResult(2, mIntent);
                    finish();
        		}
            	consumed = true;
            break;
        }
        return consumed ? true : super.dispatchKeyEvent(event);
    }

    
    View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			Intent mIntent = new Intent();
			// OK button: result 1 tells the caller the tester accepted the battery id.
			setResult(1, mIntent);
			finish();
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) 
		{
			Intent mIntent = new Intent();
			// Error button: result -1 is the failure code that this screen returns.
			setResult(-1, mIntent);
			finish();
		}
	};
}
