/*
 * Runs a combined charger and battery-ID check. A battery-change receiver, active between onResume
 * and onPause, shows the charge status and whether the broadcast's batteryid extra lies in range.
 * The OK button is enabled only after both a plugged-in charging state and a passing ID have been
 * seen. Two flags carry each result across broadcasts, so either may arrive first. OK, Error and
 * the Home key end the activity with result 1, -1 or 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ChargeBattery extends Activity {
	private final String TAG = "Midtest-chargeBattery";
	
	private TextView mStatus;

    private int mId;
    private IntentFilter mIntentFilter;
    private TextView mBatteryid;
    
    /**
     * Result of the latest ID check; every battery broadcast sets it true or false.
     */
    private boolean mBatteryidresult;
    /**
     * Set once a plugged-in charging broadcast arrives; only onCreate clears it.
     */
    private boolean mChargeInsert;
	Button local_ok_button;
	
    private final String tenthsToFixedString(int x) {
        int tens = x / 10;
        return Integer.toString(tens) + "." + (x - 10  * tens);
    }
    /**
     * Hands the result code to the calling activity and closes this screen; both buttons use it.
     */
    private void destroy(int res){
    	Intent mIntent = new Intent();
    	setResult(res , mIntent);
    	finish();
    	}
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.battery_info);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		mBatteryid = (TextView) findViewById(R.id.batteryid);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button)findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		TextView tv = (TextView)findViewById(R.id.testagain);
		tv.setText(getString(R.string.testagainaftertestover).toString());
		mBatteryidresult = false;
		mChargeInsert = false;
		// Both checks start as failed, so OK stays off until the receiver sees them pass.
		local_ok_button.setEnabled(false);
	}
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
	public void onResume() {
		super.onResume();
		// Looked up before registering, because the sticky battery broadcast can reach the
		// receiver at once and it writes to mStatus.
		mStatus = (TextView) findViewById(R.id.status);
		registerReceiver(mIntentReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mIntentReceiver);
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

int plugType = intent.getIntExtra("plugged", 0);
int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
String statusString = getString(R.string.battery_info_status_label);
if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
	statusString += getString(R.string.battery_info_status_charging);
	// Charging without a plug type does not count toward the pass.
	if (plugType > 0){
		ChargeBattery.this.mStatus.setTextColor(0xff0033ff);
		mChargeInsert = true;
	 	// OK also needs a passing ID; if that arrives in a later broadcast, the ID branch enables
	 	// the button.
	 	if(mBatteryidresult){
	 		local_ok_button.setEnabled(true);
	 		}
	 }
	}
     else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
					ChargeBattery.this.mStatus.setTextColor(0xffff33ff);
					statusString += getString(R.string.battery_info_status_discharging);
				} else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					ChargeBattery.this.mStatus.setTextColor(0xffff33ff);
					statusString += getString(R.string.battery_info_status_not_charging);
				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					ChargeBattery.this.mStatus.setTextColor(0xff33ff00);
					statusString += getString(R.string.battery_info_status_full);
				} else {
					ChargeBattery.this.mStatus.setTextColor(0xffff3366);
					statusString += getString(R.string.battery_info_status_unknown);
				}
				ChargeBattery.this.mStatus.setText(statusString);	
				mId = 0;
                // A missing extra reads as 0 and fails; for example, 1000 passes, while 499 or
                // 1501 fails.
                mId = intent.getIntExtra("batteryid", 0);
                if (mId >= 500 && mId <= 1500) {
                    ChargeBattery.this.mBatteryid.setTextColor(0xff33ff00);
					mBatteryid.setText(getString(R.string.battery_info_id_label)+getString(R.string.pass));
                    mBatteryidresult = true;
                    // Mirrors the charging branch, so the pass holds whichever check succeeds
                    // last.
                    if(mChargeInsert){
                    	local_ok_button.setEnabled(true);
                	}
                 }					
                else{
                	ChargeBattery.this.mBatteryid.setTextColor(0xffff0066);
					mBatteryid.setText(getString(R.string.battery_info_id_label)+ getString(R.string.Fail));
                   // Clearing the flag keeps a later charging broadcast from enabling OK.
                   mBatteryidresult = false;
					}

            }   			

		}
	};

	// Hardware keys are swallowed; Home ends the test with result 2
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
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
			// Returning true consumes the key, so Back cannot leave the test without a result.
			return true;
		case KeyEvent.KEYCODE_HOME:
			// Acts on release only, so a single press finishes once.
			if(event.getAction() == KeyEvent.ACTION_UP){
				Intent mIntent = new Intent();
				setResult(2, mIntent);
				finish();
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);

		}
	}

}
