/*
 * Shows the battery's charge state and, while charging, a charging current polled every two
 * seconds through a handler message, as one step of a test sequence that ends with a result code.
 * The battery-changed receiver is registered in onResume. It labels the status, enables the OK
 * button when a plugged charger is charging or the battery is full, and starts reading on
 * charging. updateCurrentValue reads the file, shows the value and queues message 500, whose
 * handler calls it again. Every non-charging status, destroy and onPause remove that message to
 * stop the loop. The buttons and a released Home key finish with results 1, -1 and 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Charge2 extends Activity {
	private final String TAG = "Midtest-charge1";
	private TextView mStatus;
	private TextView mAcCurrent;
	private IntentFilter mIntentFilter;
	Button local_ok_button;
	private BufferedReader reader2;
	/**
	 * Starts null and keeps its last value when a read fails. The empty check in
	 * updateCurrentValue covers both null and "".
	 */
	private String mCurrentValue;
	private final String ChargeCurrentfileName = "/sys/module/smb135x_charger/parameters/charge_current";
	
	/**
	 * Message 500 is the only one handled; it repeats the current read, which then queues the next
	 * 500 itself.
	 */
	private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 500) {
        		Log.d("jdoe", "CHARGE_CURRENT_NOW----");
        		updateCurrentValue();
        	}
        }
    };

	/**
	 * Chooses the source by platform: on "l8720_pcb" it reads the power-supply current_now file,
	 * otherwise the charger module's parameter file.
	 */
	private void updateCurrentValue() {
       try {
        	if(Build.LCT_HARDWARE_PLATFORM.equals("l8720_pcb")){
        		reader2 = new BufferedReader(new FileReader("/sys/class/power_supply/battery/current_now"), 10);
        		} else{
        			reader2 = new BufferedReader(new FileReader(ChargeCurrentfileName), 10);
        		}
                if (reader2 != null) {
                    try {
                        mCurrentValue = reader2.readLine();
                    } finally {
                        reader2.close();
                    }
                }
           } catch (IOException e) {
               e.printStackTrace();
           }

          // Returning here skips the reschedule, so an empty read ends polling until the next
          // charging broadcast.
          if (TextUtils.isEmpty(mCurrentValue)) {
              Log.e(TAG, "updateCurrentValue() mCurrentValue is null");
        return;
       }
                           
           // On "l8720_pcb" the first character is dropped and the rest divided by 1000, so
           // "-512000" shows as 512 mA. Elsewhere the whole line is taken as mA, so "1500" shows
           // as 1500 mA.
           if (mCurrentValue.length() >= 2) {
        	   if(Build.LCT_HARDWARE_PLATFORM.equals("l8720_pcb")){
   				int nValue = Integer.valueOf(mCurrentValue.substring(1));
   				Log.d("jdoe", "----nValue----="+nValue);
   				mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + nValue / 1000 + " mA");
   			}else{
				int nValue = Integer.valueOf(mCurrentValue.substring(0));
   				Log.d("jdoe", "----nValue----="+nValue);
   				mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + nValue  + " mA");
			}
           	// Queued only after a reading of two or more characters; a one-character value is
           	// neither shown nor polled again.
           	mHandler.sendEmptyMessageDelayed(500, 2000);  
           }
       }

	private void destroy(int res) {
		// The pending read is removed first so it cannot fire after the activity starts finishing.
		mHandler.removeMessages(500);
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int plugType = intent.getIntExtra("plugged", 0);
				int status = intent.getIntExtra("status",
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				String statusString = getString(R.string.battery_info_status_label);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					statusString += getString(R.string.battery_info_status_charging);
					if (plugType > 0) {
						mStatus.setTextColor(0xFF0033FF);
						local_ok_button.setEnabled(true);
					}
					// Called directly so the current appears at once; its own reschedule then
					// keeps the two-second loop going.
					updateCurrentValue();
				} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
					mHandler.removeMessages(500);
					mStatus.setTextColor(0xFFFF33FF);
					statusString += getString(R.string.battery_info_status_discharging);
					mAcCurrent
							.setText(getString(R.string.battery_info_ac_current_label)
									+ 0 + " mA");
				} else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					mHandler.removeMessages(500);
					mStatus.setTextColor(0xFFFF33FF);
					statusString += getString(R.string.battery_info_status_not_charging);
					mAcCurrent
							.setText(getString(R.string.battery_info_ac_current_label)
									+ 0 + " mA");
				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					// Full stops polling and enables the OK button but leaves the last current
					// text in place.
					mHandler.removeMessages(500);
					mStatus.setTextColor(0xFF33FF00);
					local_ok_button.setEnabled(true);
					statusString += getString(R.string.battery_info_status_full);
				} else {
					mHandler.removeMessages(500);
					mStatus.setTextColor(0xFFFF3366);
					statusString += getString(R.string.battery_info_status_unknown);
					mAcCurrent
							.setText(getString(R.string.battery_info_ac_current_label)
									+ 0 + " mA");
				}
				mStatus.setText(statusString);
			}

		}

	};

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}

	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}

	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.battery_info);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		TextView tv = (TextView) findViewById(R.id.testagain);
		tv.setText(getString(R.string.testagainaftertestover).toString());
		local_ok_button.setEnabled(false);

	}

	@Override
	public void onResume() {
		super.onResume();
		mStatus = (TextView) findViewById(R.id.status);
		mAcCurrent = (TextView) findViewById(R.id.batteryid);
		registerReceiver(mIntentReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling stays off while the activity is hidden and restarts only on a charging broadcast
		// after onResume registers the receiver again.
		mHandler.removeMessages(500);
		unregisterReceiver(mIntentReceiver);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_POWER:
			return true;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			return true;
		}
		case KeyEvent.KEYCODE_VOLUME_UP: {
			return true;
		}
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_ENDCALL:
			return true;

		case KeyEvent.KEYCODE_SEARCH:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_HOME:// releasing Home leaves the test with result 2
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Intent mIntent = new Intent();
				setResult(2, mIntent);
				finish();
			}
			// A Home press is consumed here too; only the release ends the test.
			break;
		default:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
}
