/*
 * Shows live battery readings taken from ACTION_BATTERY_CHANGED broadcasts. onCreate builds the
 * filter and wires both buttons to close the screen. onResume binds the text views, looks up the
 * battery and power service binders, and registers the receiver; onPause unregisters it, so the
 * views update only between resume and pause. Each broadcast rewrites every view from its extras
 * and colours the status line by charge state. Hardware keys are swallowed so the screen is left
 * only through its buttons.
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

public class FieldChargeBattery extends Activity{
	
	private final String TAG = "Midtest-fieldchargeBattery";

	/**
	 * Built once in onCreate and reused for every registration in onResume.
	 */
	private IntentFilter mIntentFilter;
	
    private TextView mStatus;
    private TextView mPower;
    private TextView mLevel;
    private TextView mScale;
    private TextView mHealth;
    private TextView mTechnology;
    private TextView mVoltage;
    private TextView mAcCurrent;
    private TextView mAcVoltage;
    private TextView mBatteryid;

    /**
     * Both binder proxies are fetched again on each onResume, by service name.
     */
    private IBatteryStats mBatteryStats;
    private IPowerManager mScreenStats;
	
    /**
     * Splits a value in tenths into whole and last digit. For 37: tens = 3 and 37 - 30 = 7, giving
     * "3.7"; for 5 it gives "0.5".
     */
    private final String tenthsToFixedString(int x) {
        int tens = x / 10;
        return Integer.toString(tens) + "." + (x - 10 * tens);
    }
	/**
	 * Only finishes the activity; the ok and error buttons both end here, so in this class they
	 * behave the same.
	 */
	private void destroy_2(){
		finish();
	}
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			destroy_2();
		}
		
	};
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.battery_info);
		
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Button local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
    	local_ok_button.setOnClickListener(listener);
    	// listener2 is a field initialised before onCreate runs, so it is not null here.
    	local_error_button.setOnClickListener(listener2);
	}
	
	 @Override
	    public void onResume() {
	        super.onResume();

	        // The views are bound before registerReceiver. The sticky battery broadcast can arrive
	        // right after registration, and the receiver uses these fields.
	        mStatus = (TextView)findViewById(R.id.status);
	        mPower = (TextView)findViewById(R.id.power);
	        mLevel = (TextView)findViewById(R.id.level);
	        mScale = (TextView)findViewById(R.id.scale);
	        mHealth = (TextView)findViewById(R.id.health);
	        mTechnology = (TextView)findViewById(R.id.technology);
	        mVoltage = (TextView)findViewById(R.id.voltage);
	        mAcCurrent = (TextView)findViewById(R.id.ac_voltage);
	        mAcVoltage = (TextView)findViewById(R.id.ac_current);
	        mBatteryid = (TextView)findViewById(R.id.batteryid);

	        mBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
	        mScreenStats = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));

	        // Paired with the unregister in onPause, so each resume and pause cycle registers
	        // exactly once.
	        registerReceiver(mIntentReceiver, mIntentFilter);
	    }
	    View.OnClickListener listener2 = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				destroy_2();
			}
	  
	    };
	
	 @Override
	    public void onPause() {
	        super.onPause();

	        unregisterReceiver(mIntentReceiver);
	    }
	   // Shows the values of every battery change broadcast
	   private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	 if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
	                 // A missing extra gives 0, which the power switch treats as unplugged and the
	                 // charging branch treats as no plug.
	                 int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

	                 // Level and scale are shown raw; a missing extra shows as 0.
	                 mLevel.setText(getString(R.string.battery_info_level_label) +
	                         intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
	                 mScale.setText(getString(R.string.battery_info_scale_label) +
	                         intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
	                 mVoltage.setText(getString(R.string.battery_info_voltage_label) +
	                         intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " " +
	                         getString(R.string.battery_info_voltage_units));
	                 // These extras are read by literal key rather than BatteryManager constants;
	                 // a broadcast without them shows 0.
	                 mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) +
	                         intent.getIntExtra("chargercurrent", 0) + " " +
	                         getString(R.string.battery_info_current_units));
	                 mAcVoltage.setText(getString(R.string.battery_info_ac_voltage_label) +
	                         intent.getIntExtra("chargervoltage", 0) + " " +
	                         getString(R.string.battery_info_voltage_units));
	                 mBatteryid.setText(getString(R.string.battery_info_id_label) +
	                     intent.getIntExtra("batteryid",0));
	                 // If the technology extra is absent, getStringExtra returns null and string
	                 // concatenation prints "null".
	                 mTechnology.setText(getString(R.string.battery_info_technology_label) +
	                         intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));

	                 // A missing status becomes UNKNOWN and falls to the final else branch.
	                 int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
	                         BatteryManager.BATTERY_STATUS_UNKNOWN);
	                 String statusString = getString(R.string.battery_info_status_label);
	                 if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
	                     statusString += getString(R.string.battery_info_status_charging);
	                     // Colour and plug suffix are set only when a plug is reported, so
	                     // charging with plugType 0 keeps the previous colour. AC gets the AC
	                     // label; any other positive value, such as 3 (AC|USB), gets the USB
	                     // label.
	                     if (plugType > 0) {
	                     	mStatus.setTextColor(0xFF0033FF);
	                         statusString = statusString + " " + getString(
	                                 (plugType == BatteryManager.BATTERY_PLUGGED_AC)
	                                         ? R.string.battery_info_status_charging_ac
	                                         : R.string.battery_info_status_charging_usb);
	                     }
	                 } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
	                 	// Discharging and not-charging share one colour; charging, full and
	                 	// unknown each have their own.
	                 	mStatus.setTextColor(0xFFFF33FF);
	                     statusString += getString(R.string.battery_info_status_discharging);
	                 } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
	                 	mStatus.setTextColor(0xFFFF33FF);
	                     statusString += getString(R.string.battery_info_status_not_charging);
	                 } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
	                 	mStatus.setTextColor(0xFF33FF00);
	                     statusString += getString(R.string.battery_info_status_full);
	                 } else {
	                     statusString += getString(R.string.battery_info_status_unknown);
	                     mStatus.setTextColor(0xFFFF3366);
	                 }
	                 mStatus.setText(statusString);

	                 // Matches exact values: 3 (AC 1 | USB 2) has its own label, and any other
	                 // value, such as 4, shows the unknown label.
	                 switch (plugType) {
	                     case 0:
	                         mPower.setText(getString(R.string.battery_info_power_label) +
	                                 getString(R.string.battery_info_power_unplugged));
	                         break;
	                     case BatteryManager.BATTERY_PLUGGED_AC:
	                         mPower.setText(getString(R.string.battery_info_power_label) +
	                                 getString(R.string.battery_info_power_ac));
	                         break;
	                     case BatteryManager.BATTERY_PLUGGED_USB:
	                         mPower.setText(getString(R.string.battery_info_power_label) +
	                                 getString(R.string.battery_info_power_usb));
	                         break;
	                     case BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB:
	                         mPower.setText(getString(R.string.battery_info_power_label) +
	                                 getString(R.string.battery_info_power_ac_usb));
	                         break;
	                     default:
	                         mPower.setText(getString(R.string.battery_info_power_label) +
	                                 getString(R.string.battery_info_power_unknown));
	                         break;
	                 }

	                 // A missing extra and any health code not listed below both end in the
	                 // unknown label.
	                 int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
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
	    
	    // Swallow hardware keys so the test cannot be left through them
	    @Override
	    public boolean dispatchKeyEvent( KeyEvent event )
	    {
	        boolean result ;

	        switch( event.getKeyCode() )
	        {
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
	              // Keys not listed, such as letter keys, still take the normal dispatch path.
	              result = super.dispatchKeyEvent(event);
	      }
	      return result;
	  }
}
