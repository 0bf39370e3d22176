/*
 * Shows live battery details on a test screen: charge status, plug source, level, scale, voltage,
 * technology, health, the charging current read from a sysfs file, and serial and part numbers
 * fetched through Config.readNVItems. The text views are looked up and the battery receiver
 * registered in onResume; the receiver is unregistered in onPause, so the display only updates
 * while the screen is in the foreground. Each ACTION_BATTERY_CHANGED broadcast rewrites every
 * label from that intent's extras. Both buttons just close the screen, and most hardware keys are
 * swallowed so they cannot leave it.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.app.IBatteryStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LenovoCharge extends Activity {
    private final String TAG = "Midtest-LenovoCharge";
    private TextView mStatus;
    private TextView mHealth;
    private TextView mPower;
    private TextView mLevel;
    private TextView mScale;
    private TextView mVoltage;
    private TextView mTechnology;
    private TextView mAcCurrent;
    private TextView mSn;
    private IntentFilter mIntentFilter;
    private IBatteryStats mBatteryStats;
    private IPowerManager mScreenStats;
    
    private String mVoltageValue;
	private final String ChargeVoltagefileName = "/sys/module/qpnp_charger/parameters/usb_in_uv";
	/**
	 * Holds the first line last read from the current file; when opening or reading fails, the
	 * value from an earlier broadcast stays and is shown again.
	 */
	private String mCurrentValue;
	private final String ChargeCurrentfileName = "/sys/class/power_supply/battery/current_now";
	private String snnum = null;

	private BufferedReader reader2;
    
    
    /**
     * Finishes without calling setResult, so the caller gets the default cancelled result
     * whichever button was pressed.
     */
    private void destroy_2(){
    	finish();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.battery_info);
        // The filter is built once here but only registered in onResume, so broadcasts arrive only
        // between resume and pause.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Button local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button)findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up before registerReceiver because the battery broadcast is sticky:
        // registering delivers the last battery state at once, and the receiver writes to these
        // fields.
        mStatus = (TextView)findViewById(R.id.status);
        mPower = (TextView)findViewById(R.id.power);
        mLevel = (TextView)findViewById(R.id.level);
        mScale = (TextView)findViewById(R.id.scale);
        mHealth = (TextView)findViewById(R.id.health);
        mTechnology = (TextView)findViewById(R.id.technology);
        mVoltage = (TextView)findViewById(R.id.voltage);
        mAcCurrent = (TextView)findViewById(R.id.ac_voltage);
        mSn = (TextView)findViewById(R.id.sn);
        mBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
        mScreenStats = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));

        // Paired with unregisterReceiver in onPause, so each resume/pause cycle registers exactly
        // once.
        registerReceiver(mIntentReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key, so none of the listed keys, Back included, reaches the
        // activity; only the two buttons close the screen. Other keys go to the default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
        }

        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Both listeners do the same thing, so the OK and error buttons cannot be told apart by the
     * caller.
     */
    View.OnClickListener listener = new View.OnClickListener() {
		
		public void onClick(View v) {
			destroy_2();
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		
		public void onClick(View v) {
			destroy_2();
		}
	};

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The plugged extra is 0 when no power source is attached; it drives the status
            // suffix, the colour choice and the power label below.
            int plugType = 0;
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                int h = intent.getIntExtra("plugged", 0);
                plugType = h;
                Log.d(TAG,"jdoe ACTION_BATTERY_CHANGED received");
           	 /* read a file from sysfs like this */
			try {
			     // The buffer holds 10 characters and only the first line is read; closing in
			     // finally releases the file even if readLine throws.
			     reader2 = new BufferedReader(new FileReader(ChargeCurrentfileName), 10);
			   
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
			
			Log.d(TAG,"jdoe mVoltageValue="+mVoltageValue+" mCurrentValue="+mCurrentValue);

                // Level and scale are shown as raw integers; a missing extra shows as 0.
                mLevel.setText(getString(R.string.battery_info_level_label)
                        + intent.getIntExtra("level", 0));
                mScale.setText(getString(R.string.battery_info_scale_label)
                        + intent.getIntExtra("scale", 0));
                mVoltage.setText(getString(R.string.battery_info_voltage_label)
                        + intent.getIntExtra("voltage", 0) 
                        + " " + getString(R.string.battery_info_voltage_units));
                        
                mTechnology.setText(getString(R.string.battery_info_technology_label)
                        + intent.getStringExtra("technology"));
                        
                // NV item 6854 holds the serial number, 6853 the part number
                byte[] result = null;
                // snnum is reset on every broadcast, filled from the SN item when it reads
                // non-null, and the PN item is then appended to whatever snnum holds.
                snnum = null;
                result = Config.readNVItems(6854);
    			if (result != null) {
    				// Bytes are decoded with the platform default charset, with no trimming of
    				// padding.
    				snnum = "SN: " + new String(result);
    			}
    			result = Config.readNVItems(6853);
    			if (result != null) {
    				// With both items readable the text is "SN: x" then a newline then "PN: y";
    				// with only the PN item it is "PN: y"; with neither, snnum stays null and the
    				// label is cleared.
    				snnum = (snnum == null ? "" : snnum + "\n") + "PN: " + new String(result);
    			}
                
                mSn.setText(snnum);
                
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                String statusString = getString(R.string.battery_info_status_label);
                // Only the charging branch updates the current label from the file; the
                // discharging, not-charging and unknown branches write 0 mA, and the full branch
                // leaves whatever the previous broadcast showed.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    statusString += getString(R.string.battery_info_status_charging);
                    if (plugType > 0) {
                        // Colours are ARGB, with the top byte 0xFF for full opacity.
                        mStatus.setTextColor(0xFF0033FF);
                        // Any nonzero plug value other than AC, including AC and USB together,
                        // gets the USB wording here.
                        statusString = statusString + " " + getString(plugType==BatteryManager.BATTERY_PLUGGED_AC
                            ? R.string.battery_info_status_charging_ac
                            : R.string.battery_info_status_charging_usb);
                    }
                    
            			// skip the leading sign of the sysfs value, shown in mA
            			if(mCurrentValue != null && mCurrentValue.length()>=2){
					    // The first character is dropped as a sign. For example "-1234567" becomes
					    // 1234567, and integer division by 1000 shows 1234 mA. A remainder that is
					    // not a plain integer makes Integer.valueOf throw NumberFormatException,
					    // which nothing here catches.
					    int nValue = Integer.valueOf(mCurrentValue.substring(1));
					    Log.d(TAG,"jdoe nValue="+nValue);
					    mAcCurrent.setText(getString(R.string.battery_info_ac_current_label)
	                        + nValue/1000 + " mA");
            			}
            			
            			
                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    mStatus.setTextColor(0xFFFF33FF);
                    statusString = statusString + getString(R.string.battery_info_status_discharging);
                    
                    	mAcCurrent.setText(getString(R.string.battery_info_ac_current_label)
	                        + "0 mA");
                    
                } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    mStatus.setTextColor(0xFFFF33FF);
                    statusString = statusString + getString(R.string.battery_info_status_not_charging);
                    
                    	mAcCurrent.setText(getString(R.string.battery_info_ac_current_label)
	                        + "0 mA");
                    
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    mStatus.setTextColor(0xFF33FF00);
                    statusString = statusString + getString(R.string.battery_info_status_full);
                } else {
                    mStatus.setTextColor(0xFFFF3366);
                    statusString = statusString + getString(R.string.battery_info_status_unknown);
                    
                    	mAcCurrent.setText(getString(R.string.battery_info_ac_current_label)
	                        + "0 mA");
                }
                mStatus.setText(statusString);

                // The case labels are plug bit values: 0 is unplugged, AC is 1, USB is 2, and
                // their OR (3) means both; any other value, such as wireless, shows as unknown.
                switch(plugType) {
                    case 0:
                        mPower.setText(getString(R.string.battery_info_power_label)
                        + getString(R.string.battery_info_power_unplugged));
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        mPower.setText(getString(R.string.battery_info_power_label)
                        + getString(R.string.battery_info_power_ac));
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        mPower.setText(getString(R.string.battery_info_power_label)
                        + getString(R.string.battery_info_power_usb));
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC|BatteryManager.BATTERY_PLUGGED_USB:
                        mPower.setText(getString(R.string.battery_info_power_label)
                        + getString(R.string.battery_info_power_ac_usb));
                        break;
                    default:
                        mPower.setText(getString(R.string.battery_info_power_label)
                        + getString(R.string.battery_info_power_unknown));
                        break;
                }

                // A missing extra defaults to unknown, and health codes not listed below, such as
                // cold, also fall through to the unknown wording.
                int health = intent.getIntExtra("health",
                        BatteryManager.BATTERY_HEALTH_UNKNOWN);
                String healthString = getString(R.string.battery_info_health_label);
                if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
                    healthString += getString(R.string.battery_info_health_good);
                } else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    healthString += getString(R.string.battery_info_health_overheat);
                } else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
                    healthString += getString(R.string.battery_info_health_dead);
                } else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                    healthString += getString(R.string.battery_info_health_over_voltage);
                } else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                    healthString += getString(R.string.battery_info_health_unspecified_failure);
                } else {
                    healthString += getString(R.string.battery_info_health_unknown);
                }
                mHealth.setText(healthString);
            }

        }
    };
}
