/*
 * Shows the battery temperature from battery-change broadcasts as a decimal number while the
 * screen is in front, and lets the tester close it with either button. onCreate builds the filter
 * and wires the buttons. onResume looks up the text view and two binder services, then registers
 * the receiver, and onPause unregisters it. Both buttons finish without setting a result. Home is
 * swallowed with the other listed keys, so the screen leaves only through its buttons.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IPowerManager;
import android.os.ServiceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.app.IBatteryStats;

public class BatteryTemperature extends Activity {
    private final String TAG = "Midtest-BatteryTmperature";

    private TextView mTemperature;
    private IntentFilter mIntentFilter;
    private IBatteryStats mBatteryStats;
    private IPowerManager mScreenStats;

    /**
     * Worked cases: 365 gives "36.5". For -15, tens is -1 and the remainder is abs(-15+10)=5,
     * giving "-1.5". For -5, tens is 0 and would lose the sign, so the prefix adds it back:
     * "-0.5".
     */
    private final String tenthsToFixedString(int x) {
        int tens = x / 10;
        return (x < 0 && tens == 0 ? "-" : "") + Integer.toString(tens) + "."
                + Math.abs(x - 10 * tens);
    }
    
    private void destroy_2(){
		finish();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.battery_temperature);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        
        Button	local_ok_button = (Button)findViewById(R.id.ok_button);
    	Button local_error_button = (Button)findViewById(R.id.error_button);
    	local_ok_button.setOnClickListener(listener);
    	local_error_button.setOnClickListener(listener2);
    }
    
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only battery-change intents update the view; a missing temperature extra reads as 0
            // and is shown as "0.0".
            if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            	int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                
                // Temperature is reported in tenths of a degree
                mTemperature.setText(tenthsToFixedString(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)));

            }
        }
    };
    
	public void onResume() {
        super.onResume();
        
        // The view must be looked up before registering, because the sticky broadcast can be
        // delivered right after registration and the receiver writes to this view.
        mTemperature = (TextView) findViewById(R.id.temperature);
        // Binder lookups by service name; asInterface returns null when getService finds no such
        // service.
        mBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
        mScreenStats = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
        registerReceiver(mIntentReceiver, mIntentFilter);

    }
    

    public void onPause() {
        super.onPause();
        
        // Pairs with the registration in onResume, so no broadcasts reach the receiver while the
        // screen is paused.
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        // All listed keys, Home included, are consumed on both press and release; only unlisted
        // keys reach the default dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_HOME:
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
        }
        return consumed ? true : super.dispatchKeyEvent(event);
    }

    
    View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// With no setResult call, finishing reports RESULT_CANCELED to the caller, the same as
			// the other button.
			destroy_2();
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) 
		{
			destroy_2();
		}
	};
}
