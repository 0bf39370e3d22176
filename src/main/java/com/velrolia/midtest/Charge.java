/*
 * Runs a charging check screen. A battery-change receiver, registered only between onResume and
 * onPause, reads the charger current and voltage from two sysfs files and shows them with the
 * charge status. It enables the OK button only when a plugged-in charger gives readings in range
 * or the battery reports full. Readings stay in fields across broadcasts, and low readings make
 * the receiver reschedule itself through mPollHandler, which onPause clears. OK, Error and the
 * Home key each end the activity with result 1, -1 or 2 for the caller.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Charge extends Activity {
	private final String TAG = "Midtest-charge";
	
	private TextView mStatus;
	private TextView mTextView;
	private TextView Voltage;
	private TextView Current;
	private TextView VoltageStatus;
    private int mId;
    private IntentFilter mIntentFilter;
    
	Button local_ok_button;
    /**
     * Reader for the average-current file; its last parsed value, in milliamps, stays in
     * mChargerCurrentValue across broadcasts.
     */
    private FileReader mChargerCurrent = null;
    private  int mChargerCurrentValue = 0;
    private final String mBatteryAverageCurrent = "/sys/class/power_supply/battery/BatteryAverageCurrent";
    
    /**
     * Reader for the charger-voltage file; its last parsed value, in millivolts, stays in
     * mChargerVoltageValue across broadcasts.
     */
    private FileReader mChargerVoltage = null;
    private  int mChargerVoltageValue = 0;
    private final String mChargerVoltageString = "/sys/class/power_supply/battery/ChargerVoltage";
	private File file = null;
	private Handler mPollHandler = new Handler();
	/**
	 * Counts the delayed re-runs scheduled since the last onPause; the pre-increment check against
	 * 10 allows at most nine.
	 */
	private int mPolls = 0;
	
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
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.battery_info);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button)findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		
		TextView tv = (TextView)findViewById(R.id.testagain);
		tv.setText(getString(R.string.testagainaftertestover).toString());
		Voltage = (TextView) findViewById(R.id.Voltage);
		Current = (TextView) findViewById(R.id.Current);
		
		// OK stays disabled until a broadcast shows a passing charge state.
		local_ok_button.setEnabled(false);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Charge.this.destroy(1);
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			Charge.this.destroy(-1);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The status view is looked up before registering, because the sticky battery broadcast
		// can reach the receiver right away and it writes to mStatus.
		mStatus = (TextView) findViewById(R.id.status);
		registerReceiver(mIntentReceiver, mIntentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mIntentReceiver);
		// Drops any pending re-run and resets the counter, so no re-run fires while the receiver
		// is unregistered and the next resume gets a fresh nine tries.
		mPollHandler.removeCallbacksAndMessages(null);
		mPolls = 0;
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

				// Zero means no charger; any positive plug type counts as plugged.
				int plugTypeMain = intent.getIntExtra("plugged", 0);
				
				// Poll the charger current/voltage up to 10 times until both reach usable values
				try{
					int i = 0;
					// Reads only while plugged and a value is still below its threshold (200 mA or
					// 1000 mV), so once both pass, later broadcasts reuse the stored values
					// without opening the files.
					while((plugTypeMain > 0&&(mChargerCurrentValue<200||mChargerVoltageValue<1000))&&i<10){
						file = new File(mBatteryAverageCurrent);
						mChargerCurrent = new FileReader(file);
						char []cbuf = new char[(int) file.length()];
						int n = mChargerCurrent.read(cbuf);
						if(n>1){
							// Drops the last character read, such as a trailing newline, before
							// parsing; a read of one character or less keeps the old value.
							String s = new String(cbuf, 0, n-1);
							mChargerCurrentValue = Integer.parseInt(s);
						}
						
						file = new File(mChargerVoltageString);
						mChargerVoltage = new FileReader(file);
						char []cbuf1 = new char[(int) file.length()];
						int n1 = mChargerVoltage.read(cbuf1);
						if(n1>1){
							String s1 = new String(cbuf1, 0, n1-1);
							mChargerVoltageValue = Integer.parseInt(s1);
						}
						mChargerCurrent.close();
						mChargerVoltage.close();
						
						// While a reading is still below its threshold, the broadcast is handled
						// again a second later, up to nine times while the screen shows, instead of
						// sleeping on the main thread.
						if(mChargerCurrentValue<200||mChargerVoltageValue<1000){
							if (++mPolls < 10) {
								mPollHandler.postDelayed(new Runnable() {
									public void run() {
										onReceive(context, intent);
									}
								}, 1000);
							}
							break;
						}
						// Reached only when both values pass, which also makes the loop condition
						// false.
						i++;
					}
				}catch (IOException ex) {
					Log.i(TAG, "ex: "+ex);
				}catch (NumberFormatException ex) {
					Log.i(TAG, "ex: "+ex);
				} finally {
					if (mChargerCurrent != null) {
						try {
							mChargerCurrent.close();
						} catch (IOException e) {}
					}
					if (mChargerVoltage != null) {
						try {
							mChargerVoltage.close();
						} catch (IOException e) {}
					}
				}

				// Unplugged shows zero for both while the stored readings are kept; for example,
				// 5000 mV displays as 5.0V.
				int mChargerVoltage = (plugTypeMain == 0)?0:mChargerVoltageValue;
				int mChargerCurrent = (plugTypeMain == 0)?0:mChargerCurrentValue;
				Charge.this.Voltage.setText(getString(R.string.charge_voltage)+ (mChargerVoltage/1000.0)+"V");
				Charge.this.Current.setText(getString(R.string.charge_current)+mChargerCurrent+"mA");
				int statusMain = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				String statusString = getString(R.string.battery_info_status_label);
				if (statusMain == BatteryManager.BATTERY_STATUS_CHARGING) {
					statusString += getString(R.string.battery_info_status_charging);
					
					// Passing window: plugged, 4300 to 5500 mV and 200 to 2000 mA, so 5000 mV at
					// 500 mA enables OK; outside it the colour and button keep their previous
					// state.
					if (plugTypeMain > 0 
							&& (mChargerVoltage >= 4300&&mChargerVoltage <= 5500) 
							&& (mChargerCurrent >= 200&&mChargerCurrent <= 2000)){
						Charge.this.mStatus.setTextColor(0xff0033ff);
						local_ok_button.setEnabled(true);
					}
				} else if (statusMain == BatteryManager.BATTERY_STATUS_DISCHARGING) {
					Charge.this.mStatus.setTextColor(0xffff33ff);
					statusString += getString(R.string.battery_info_status_discharging);
					local_ok_button.setEnabled(false);
				} else if (statusMain == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					Charge.this.mStatus.setTextColor(0xffff33ff);
					statusString += getString(R.string.battery_info_status_not_charging);
					local_ok_button.setEnabled(false);
				} else if (statusMain == BatteryManager.BATTERY_STATUS_FULL) {
					Charge.this.mStatus.setTextColor(0xff33ff00);
					statusString += getString(R.string.battery_info_status_full);
					// Full counts as a pass without checking the readings.
					local_ok_button.setEnabled(true);
				} else {
					Charge.this.mStatus.setTextColor(0xffff3366);
					statusString += getString(R.string.battery_info_status_unknown);
					local_ok_button.setEnabled(false);
				}
				
				Charge.this.mStatus.setText(statusString);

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
