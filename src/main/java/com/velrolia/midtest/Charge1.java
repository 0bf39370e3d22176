/*
 * Shows the battery's charge state and, while charging, the charging current read from a sysfs
 * file, as one step of a test sequence that ends with a result code. A battery-changed receiver is
 * registered in onResume and removed in onPause. It sets the status text, enables the OK button
 * once a plugged charger is charging or the battery is full, and starts or stops a one-second
 * polling task. The task re-reads the current and reposts itself while bTaskFlag is set, so that
 * flag is the only link between the receiver and the polling loop. The OK and error buttons and a
 * released Home key finish the activity with results 1, -1 and 2.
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

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Charge1 extends Activity {
    private final String TAG = "Midtest-charge1";
    private TextView mStatus;
    private TextView mAcCurrent;
    private IntentFilter mIntentFilter;
    Button local_ok_button;
    private BufferedReader reader2;
    /**
     * Last line read from the current file. It starts empty so the length checks pass quietly
     * before the first read, and it keeps its old value when a later read fails.
     */
    private String mCurrentValue = "";
    private final String ChargeCurrentfileName = "/sys/class/power_supply/battery/current_now";
    /**
     * Created on the thread that builds the activity, so the polling task runs on the main thread
     * and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Polling switch, set by startTask and cleared by stopTask; the task reposts itself only while
     * it is true.
     */
    private boolean bTaskFlag = false;

    /**
     * Reads one line from the current file and shows it in mA, then either queues itself again for
     * one second later or, once polling has been stopped, writes 0 mA.
     */
    private Runnable task = new Runnable() {
               @Override
        public void run() {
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

                // The first character is dropped before parsing, so a reading of "-512000" becomes
                // 512000 and shows as 512 mA. Values shorter than two characters leave the label
                // untouched.
                if (mCurrentValue.length() >= 2) {
                       int value = Integer.valueOf(mCurrentValue.substring(1));
                       Log.d(TAG, "dev.asmith value=" + value);
                      if (value >= 0) {
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + value / 1000 + " mA");
                      }
                    }
                // The flag is checked after the read, so a run already queued when stopTask clears
                // it still executes once and ends the loop by showing 0 mA.
                if (bTaskFlag) {
                   handler.postDelayed(task, 1000);
                } else {
                   mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                }
           }
   };

    // test begin
   private void startTask() {
                // Arms polling: the first run comes one second later, and each run after that is
                // queued by the task itself.
                bTaskFlag = true;
                handler.postDelayed(task, 1000);// 1000ms run task
           }

    // test stop
   private void stopTask() {
                // Only clears the flag. A queued run still fires once, and onPause is what removes
                // it from the handler.
                bTaskFlag = false;
           }

   /**
    * Hands the result code back to the caller with an empty intent and closes the activity.
    */
   private void destroy(int res) {
                Intent mIntent = new Intent();
                setResult(res, mIntent);
                finish();
       }

   /**
    * For each battery-changed broadcast, reads the current once, maps the status extra to a label
    * and colour, and drives the polling task.
    */
   private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("[KL]", "onReceive | action=" + action);

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                       // A non-zero plugged extra means a charger is attached; only then does the
                       // charging branch enable the OK button.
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

                      // Charging shows the current at once instead of waiting a second for the
                      // first polled run, then starts polling; every other status stops it.
                      if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                               statusString += getString(R.string.battery_info_status_charging);
                               if (plugType > 0) {
                                       mStatus.setTextColor(0xFF0033FF);
                                       local_ok_button.setEnabled(true);
                                   }

                              if (mCurrentValue.length() >= 2) {
                                       int nValue = Integer.valueOf(mCurrentValue.substring(1));
                                       Log.d(TAG, "dev.asmith nValue=" + nValue);
                                       mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + nValue / 1000 + " mA");
                               }
                              startTask();
                          }
                       else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                               mStatus.setTextColor(0xFFFF33FF);
                               statusString += getString(R.string.battery_info_status_discharging);
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                               stopTask();
                           }
                       else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                               mStatus.setTextColor(0xFFFF33FF);
                              statusString += getString(R.string.battery_info_status_not_charging);
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                               stopTask();
                           }
                       else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                               // Full also enables the OK button but writes no current text
                               // itself; a run still queued from polling sets it to 0 mA.
                               mStatus.setTextColor(0xFF33FF00);
                               local_ok_button.setEnabled(true);
                              statusString += getString(R.string.battery_info_status_full);
                               stopTask();
                           } else {
                               mStatus.setTextColor(0xFFFF3366);
                               statusString += getString(R.string.battery_info_status_unknown);
                               mAcCurrent.setText(getString(R.string.battery_info_ac_current_label) + 0 + " mA");
                               stopTask();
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
        // The OK button stays disabled until a battery broadcast reports charging on a plugged
        // charger or a full battery.
        local_ok_button.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are looked up before the receiver is registered, because the sticky battery
        // state is delivered right after registration and writes to them.
        mStatus = (TextView) findViewById(R.id.status);
        mAcCurrent = (TextView) findViewById(R.id.batteryid);

        registerReceiver(mIntentReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag and removing the queued run end polling while the activity is hidden.
        // onResume does not restart it; only the next charging broadcast does.
        unregisterReceiver(mIntentReceiver);
        stopTask();
        handler.removeCallbacks(task);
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
                // A Home press also lands here and is consumed; only the release finishes.
                break;
            default :
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
