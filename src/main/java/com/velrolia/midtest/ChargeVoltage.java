/*
 * Runs a charging check screen: while a battery broadcast reports charging, it reads the battery
 * current and voltage from sysfs files and shows them, and the tester then closes the screen with
 * a pass, fail or HOME result. The receiver registered in onResume drives it; each charging
 * broadcast refreshes both readings, and a successful current read posts message 500 to mHandler,
 * which reads again two seconds later, forming a polling loop. Any non-charging status, onPause or
 * closing the screen removes pending 500 messages, ending the loop.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ChargeVoltage extends Activity {
    private final String TAG = "Midtest-ChargeVoltage";
    private TextView mStatus;
    private TextView mAcCurrent;
    private TextView mUCurrent;
    private BufferedReader reader2;
    private BufferedReader readerVoltage;
    private IntentFilter mIntentFilter;
    /**
     * Last text read from the current file (and, below, the voltage file); both start empty so the
     * length checks fail until a read succeeds, and a failed open leaves the previous text in
     * place.
     */
    private String mCurrentValue = "";
    private String mVoltageValue = "";
    /**
     * The voltage source depends on the hardware platform: the two module parameter files below
     * are used on l6140_pcb and l6300_pcb, voltage_now on every other platform.
     */
    private final String ChargeCurrentfileName = "/sys/class/power_supply/battery/current_now";
    private final String ChargeVoltagefileName = "/sys/class/power_supply/battery/voltage_now";
    private final String ChargeVoltagefileName_6140 = "/sys/module/qpnp_linear_charger/parameters/usb_in_uv";
    private final String ChargeVoltagefileName_6300 = "/sys/module/smb1360_charger_fg/parameters/usb_in_uv";

    /**
     * Message 500 is the refresh tick; it is only posted by updateCurrentValue two seconds after a
     * successful read, so handling it re-reads both values and, through updateCurrentValue,
     * schedules the next tick. On ct820_pcb the current is not read, so no tick follows from here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 500:
                    Log.d(TAG, "CHARGE_CURRENT_NOW----");
	            if (!Build.LCT_HARDWARE_PLATFORM.equals("ct820_pcb")) {
                   	 updateCurrentValue();
	            }
                    updateVoltageValue();
                    break;
            }
        }
    };

    /**
     * Builds the status label from the label string plus a state word, colours it and either
     * refreshes the readings (charging) or cancels polling and shows zero current and voltage
     * (discharging, not charging, unknown). Full only cancels polling and leaves the last readings
     * on screen.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                // EXTRA_PLUGGED is 0 when running on battery; any positive value means a charger
                // source is connected, which charging needs before it enables OK.
                int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                String statusString = getString(R.string.battery_info_status_label);

                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    statusString += getString(R.string.battery_info_status_charging);
                    if (plugType > 0) {
                        mStatus.setTextColor(0xff0033ff);
                        local_ok_button.setEnabled(true);
                    }
	            if (!Build.LCT_HARDWARE_PLATFORM.equals("ct820_pcb")) {
                   	 updateCurrentValue();
            	    }
                    updateVoltageValue();

                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    mHandler.removeMessages(500);
                    mStatus.setTextColor(0xffff33ff);
                    statusString += getString(R.string.battery_info_status_discharging);
                    mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                    mUCurrent.setText(getString(R.string.battery_info_ac_voltage_label) + 0 + " V");
                 } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    mHandler.removeMessages(500);
                    mStatus.setTextColor(0xffff33ff);
                    statusString += getString(R.string.battery_info_status_not_charging);

                    mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                    mUCurrent.setText(getString(R.string.battery_info_ac_voltage_label) + 0 + " V");

                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    // Full also enables OK, with no plug check in this branch.
                    mHandler.removeMessages(500);
                    mStatus.setTextColor(0xff33ff00);
                    statusString += getString(R.string.battery_info_status_full);
                    local_ok_button.setEnabled(true);
                }

                else {
                    mHandler.removeMessages(500);
                    mStatus.setTextColor(0xffff3366);
                    statusString += getString(R.string.battery_info_status_unknown);
                    mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                    mUCurrent.setText(getString(R.string.battery_info_ac_voltage_label) + 0 + " V");

                }
                mStatus.setText(statusString);
            }
        }
    };

    /**
     * Disabled in onCreate; only the charging-with-plug and full branches of the receiver enable
     * it, and nothing disables it again.
     */
    Button local_ok_button;

    /**
     * OK reports result 1 and the error button result -1 through destroy.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        }
    };
    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(-1);
        }
    };

    /**
     * Reads the first line of current_now, drops its first character and shows the rest divided by
     * 1000 with integer division; for example "-350000" becomes 350000 and is shown as 350 mA.
     * Text under two characters shows nothing and posts no next tick, which stops the loop. A file
     * that cannot be opened leaves the earlier text in mCurrentValue, so the last value is shown
     * again and polling continues.
     */
    private void updateCurrentValue() {
        try {
            // The reader gets a 10-character buffer and is closed in the finally block whether or
            // not readLine succeeds.
            reader2 = new BufferedReader(new FileReader(ChargeCurrentfileName), 10);
            if (reader2 != null) {
                try {
                    mCurrentValue = reader2.readLine();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    reader2.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mCurrentValue.length() >= 2) {
            int nValue = Integer.valueOf(mCurrentValue.substring(1));
			Log.d(TAG, "----nValue----="+nValue);
            mAcCurrent.setText(getString(R.string.battery_info_ac_current_label)
                    + nValue / 1000 + " mA");
            // Schedules the next tick; this is the only place message 500 is posted.
            mHandler.sendEmptyMessageDelayed(500, 2000);
        }
    }

    /**
     * Reads the first line of the platform's voltage file and shows it divided by 1,000,000 as
     * volts; for example "4350000" becomes 4.35 V. Only text of seven or more characters is shown,
     * so shorter text leaves the display unchanged. A readLine failure is caught only by the outer
     * IOException handler, and this method never schedules a refresh.
     */
    private void updateVoltageValue() {
        try {
	    if (Build.LCT_HARDWARE_PLATFORM.equals("l6140_pcb")) {
                 readerVoltage = new BufferedReader(new FileReader(ChargeVoltagefileName_6140), 10);
	    } else if (Build.LCT_HARDWARE_PLATFORM.equals("l6300_pcb")) {
                 readerVoltage = new BufferedReader(new FileReader(ChargeVoltagefileName_6300), 10);
	    } else {
                 readerVoltage = new BufferedReader(new FileReader(ChargeVoltagefileName), 10);
	    }
            if (readerVoltage != null) {
                try {
                    mVoltageValue = readerVoltage.readLine();
                } finally {
                    readerVoltage.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

	Log.d(TAG, "mVoltageValue="+mVoltageValue);
        if (mVoltageValue.length() >= 7) {
            // The text is parsed as a long, narrowed to int and widened to float, so the division
            // below yields a decimal value.
            float nValue = Long.valueOf(mVoltageValue).intValue();
            mUCurrent.setText(getString(R.string.battery_info_ac_voltage_label) + nValue / 1000000.000f
                    + " V");
        }
    }
    /**
     * Cancels any pending tick before finishing so the handler stops reading for this screen, then
     * returns res as the activity result with an empty intent.
     */
    private void destroy(int res){
        mHandler.removeMessages(500);
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.battery_voltage);

        // установить IntentFilter
        mIntentFilter = new IntentFilter();
        // Only battery-changed broadcasts are needed; the filter is built once and reused by each
        // registration in onResume.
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

        // The status and reading views are looked up before registerReceiver because the receiver
        // writes to them as soon as a broadcast arrives; ACTION_BATTERY_CHANGED is sticky, so the
        // current state is delivered right after registration.
        mStatus = (TextView) findViewById(R.id.status);
        mAcCurrent = (TextView) findViewById(R.id.batteryid);
        mUCurrent = (TextView) findViewById(R.id.batteryvoltage);

        registerReceiver(mIntentReceiver, mIntentFilter);
    }

    @Override 
    public void onPause(){
        super.onPause();
        // Stops polling and unregisters, matching the registration in onResume, so no readings or
        // status updates run while the screen is paused.
        mHandler.removeMessages(500);
        unregisterReceiver(mIntentReceiver);
    }

     /**
      * Listed keys reach the final return true and are swallowed, including BACK, so the screen is
      * left only through the buttons or HOME; every other key gets the default handling.
      */
     @Override
     public boolean dispatchKeyEvent(KeyEvent event){
        int keyCode = event.getKeyCode();
        // Hardware keys are consumed; HOME ends the test with result 2
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:/* call key */
            break;
        case KeyEvent.KEYCODE_HOME:/* home */
        {
            // Acting only on ACTION_UP finishes once per press instead of on both the down and up
            // events.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                    Intent mIntent = new Intent();
                    setResult(2, mIntent);
                    finish();
            }
            break;
        }
        case KeyEvent.KEYCODE_POWER:/* power */
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:/*volume up*/
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:/* volume down*/
            break;
        case KeyEvent.KEYCODE_DPAD_UP:/* up */
        case KeyEvent.KEYCODE_DPAD_DOWN:/* down */
        case KeyEvent.KEYCODE_DPAD_LEFT:/*  left */
        case KeyEvent.KEYCODE_DPAD_RIGHT:/* right */
        case KeyEvent.KEYCODE_DPAD_CENTER:/* enter */
            break;
        case KeyEvent.KEYCODE_BACK:/* back */
            break;
        case KeyEvent.KEYCODE_MENU:/* menu */
            break;
        case KeyEvent.KEYCODE_CAMERA:/*camera*/
            break;
        case KeyEvent.KEYCODE_FOCUS:/* focus */
            break;
        case KeyEvent.KEYCODE_SEARCH:/* search */
            break;
        case KeyEvent.KEYCODE_ENTER:/* enter */
            break;
        case KeyEvent.KEYCODE_ENDCALL:/* end key */
            break;
        case KeyEvent.KEYCODE_HEADSETHOOK:/* headset */
            break;
        default:
            return super.dispatchKeyEvent(event);      
       }
        return true;
    }
}
