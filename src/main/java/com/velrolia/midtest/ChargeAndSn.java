/*
 * Shows the battery's charge state, the charging current and the device's SN and PN values on one
 * screen, as one step of a test sequence that ends with a result code. All the work happens in the
 * battery-changed receiver, which is registered in onResume and removed in onPause. Each broadcast
 * reads the current file once, sets the status label and its colour, and enables the OK button
 * when a plugged charger is charging or the battery is full. It also refreshes the SN/PN text.
 * There is no polling, so the current shown changes only when a new battery broadcast arrives. The
 * OK and error buttons and a released Home key finish with results 1, -1 and 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ChargeAndSn extends Activity {
    private final String TAG = "Midtest-ChargeAndSn";
    private TextView mStatus;
    private TextView mAcCurrent;
    private TextView mSn;
    private IntentFilter mIntentFilter;
    Button local_ok_button;
    private BufferedReader reader2;
    /**
     * Last line read from the current file. It starts empty so the length check passes before any
     * read, and it keeps its old value when a read fails.
     */
    private String mCurrentValue = "";
    private final String ChargeCurrentfileName = "/sys/class/power_supply/battery/current_now";

    /**
     * Hands the result code back with an empty intent and closes the activity.
     */
    private void destroy(int res) {
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                       // A non-zero plugged extra means a charger is attached; only then does a
                       // charging status enable the OK button.
                       int plugType = intent.getIntExtra("plugged", 0);
                      try {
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
                       int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                       String statusString = getString(R.string.battery_info_status_label);
                       String snnum = null;

                      if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                               statusString += getString(R.string.battery_info_status_charging);
                               if (plugType > 0) {
                                       mStatus.setTextColor(0xFF0033FF);
                                       local_ok_button.setEnabled(true);
                                   }

                              // The first character is dropped before parsing, so "-512000"
                              // becomes 512000 and shows as 512 mA. Values shorter than two
                              // characters leave the label as it was.
                              if (mCurrentValue.length() >= 2) {
                                       int nValue = Integer.valueOf(mCurrentValue.substring(1));
                                       Log.d(TAG, "dev.asmith nValue=" + nValue);
                                       mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + nValue / 1000 + " mA");
                               }
                          }
                       else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                               mStatus.setTextColor(0xFFFF33FF);
                               statusString += getString(R.string.battery_info_status_discharging);
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                           }
                       else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                               mStatus.setTextColor(0xFFFF33FF);
                              statusString += getString(R.string.battery_info_status_not_charging);
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                           }
                       else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                               // Full enables the OK button but leaves the current label showing
                               // the last value written to it.
                               mStatus.setTextColor(0xFF33FF00);
                               local_ok_button.setEnabled(true);
                              statusString += getString(R.string.battery_info_status_full);
                           } else {
                               mStatus.setTextColor(0xFFFF3366);
                               statusString += getString(R.string.battery_info_status_unknown);
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                           }
                      mStatus.setText(statusString);

                      // NV items 6854 and 6853 hold the serial and part numbers
                      byte[] result = Config.readNVItems(6854);
             // Each field is added only if its read returned bytes, which are decoded with the
             // platform default charset. With only PN present, the text is "PN: ..." without a
             // leading newline.
             if (result != null){
                snnum = "SN: " + new String(result);
             }
              result = Config.readNVItems(6853);
             if (result != null){
                 snnum = (snnum == null ? "" : snnum + "\n") + "PN: " + new String(result);
             }
                   // When neither read returned data, snnum is still null here and that is what
                   // the SN view receives.
                   mSn.setText(snnum);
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

        setContentView(R.layout.chargeandsn);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        TextView tv = (TextView) findViewById(R.id.testagain);
        tv.setText(getString(R.string.testagainaftertestover).toString());
        // The OK button stays disabled until a battery broadcast reports charging on a plugged
        // charger or a full battery.
        local_ok_button.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three views are looked up before registering, because the sticky battery broadcast
        // reaches the receiver right away and writes to them.
        mStatus = (TextView) findViewById(R.id.status);
        mAcCurrent = (TextView) findViewById(R.id.batteryid);
     mSn = (TextView) findViewById(R.id.sn);

        registerReceiver(mIntentReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER :
            case KeyEvent.KEYCODE_DPAD_LEFT :
            case KeyEvent.KEYCODE_DPAD_RIGHT :
            case KeyEvent.KEYCODE_DPAD_UP :
            case KeyEvent.KEYCODE_DPAD_DOWN :
            case KeyEvent.KEYCODE_FOCUS :
            case KeyEvent.KEYCODE_CAMERA :
            case KeyEvent.KEYCODE_POWER :
                return true;
            case KeyEvent.KEYCODE_BACK :
            case KeyEvent.KEYCODE_CALL :
            case KeyEvent.KEYCODE_ENDCALL :
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN :
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP :
                return true;
            case 82 :
            case 66 :
            case 79 :
                return true;
            case KeyEvent.KEYCODE_SEARCH :
                return true;
            // releasing Home leaves the test with result 2
            case KeyEvent.KEYCODE_HOME :
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Intent mIntent = new Intent();
                    setResult(2, mIntent);
                    finish();
                }
                // A Home press is consumed as well; only the release finishes.
                break;
            default :
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
