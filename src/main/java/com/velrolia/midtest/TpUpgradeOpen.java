/*
 * Shows the touch panel's current and old firmware versions, each read from its own /proc file,
 * and lets the user start a firmware update. The update button writes a command string to
 * /proc/ctp_if_upgrade once. ctp_task then reads that same file back every two seconds and shows
 * the line as the status, and a "Success" line also refreshes the current version. Exit and
 * onPause stop the polling and finish the activity, and the hardware keys listed in
 * dispatchKeyEvent are consumed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TpUpgradeOpen extends Activity {

    /**
     * Stays 0 until the first update tap, then 1 for the rest of this activity's life, so further
     * taps neither rewrite the command nor post a second polling loop.
     */
    private int ctp_upgraded_started = 0;

    private TextView tv_CurrentVersion;
    private TextView tv_CurrentVersionValue;
    private TextView tv_LowVersion;
    private TextView tv_LowVersionValue;
    private TextView tv_TP_Upgrade_Description;
    private TextView tv_Upgrade_Status;
    private TextView tv_Upgrade_Status_value;

    private TextView tv_line1;
    private TextView tv_line2;
    private TextView tv_line3;

    private TextView tv_line_thick_1;
    private TextView tv_line_thick_2;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Both version values are read from /proc during onCreate on the main thread, right after
        // their views are found, so they show as soon as the screen appears.
        setContentView(R.layout.tpupgrade_open);

        tv_CurrentVersion = (TextView)findViewById(R.id.current_firmware_version);
        tv_CurrentVersion.setVisibility(View.VISIBLE);

        tv_CurrentVersionValue = (TextView)findViewById(R.id.current_version_value);
        tv_CurrentVersionValue.setVisibility(View.VISIBLE);
        setCurrentVersionValue();

        tv_LowVersion = (TextView)findViewById(R.id.low_firmware_version);
        tv_LowVersion.setVisibility(View.VISIBLE);

        tv_LowVersionValue = (TextView)findViewById(R.id.low_version_value);
        tv_LowVersionValue.setVisibility(View.VISIBLE);
        setLowVersionValue();

        tv_TP_Upgrade_Description= (TextView)findViewById(R.id.tp_upgrade_description);
        tv_TP_Upgrade_Description.setVisibility(View.VISIBLE);

        tv_Upgrade_Status = (TextView)findViewById(R.id.tp_upgrade_status);
        tv_Upgrade_Status.setVisibility(View.VISIBLE);

        tv_Upgrade_Status_value = (TextView)findViewById(R.id.tp_upgrade_status_value);
        tv_Upgrade_Status_value.setVisibility(View.VISIBLE);

        tv_line1 = (TextView)findViewById(R.id.cut_off_line1);
        tv_line1.setVisibility(View.VISIBLE);
        tv_line2 = (TextView)findViewById(R.id.cut_off_line2);
        tv_line2.setVisibility(View.VISIBLE);
        tv_line3 = (TextView)findViewById(R.id.cut_off_line3);
        tv_line3.setVisibility(View.VISIBLE);

        tv_line_thick_1 = (TextView)findViewById(R.id.cut_off_line_thick_1);
        tv_line_thick_1.setVisibility(View.VISIBLE);
        tv_line_thick_2 = (TextView)findViewById(R.id.cut_off_line_thick_2);
        tv_line_thick_2.setVisibility(View.VISIBLE);

        Button local_update_button = (Button) findViewById(R.id.left_button);
        Button local_exit_button = (Button) findViewById(R.id.right_button);

        local_update_button.setText("Firmware Update");
        local_exit_button.setText("Exit");

        local_update_button.setOnClickListener(listener_update);
        local_exit_button.setOnClickListener(listener_exit);
    }

    View.OnClickListener listener_update = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("Midtest-tpupdate_ms", "start ctp upgrade ctp_upgraded_started ="+ctp_upgraded_started);
            if(ctp_upgraded_started == 0)
            {
                ctp_upgraded_started = 1;
                startTpUpgrade();
                // The first status read comes one second after the command is written; after that,
                // ctp_task reposts itself.
                ctp_handler.postDelayed(ctp_task, 1000);
            }
        }
    };

    View.OnClickListener listener_exit = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("Midtest-tpupdate_ms", "destroy");
            destroy(-1);
        }
    };

    private void destroy(int res){
        // res is only logged; no result is set before finishing.
        Log.d("Midtest-tpupdate_ms", "destroy result : "+ res);
        ctp_handler.removeCallbacks(ctp_task);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any pause ends the screen and removes the polling task, so polling never outlives the
        // visible activity.
        ctp_handler.removeCallbacks(ctp_task);
        finish();
    }

    private Handler ctp_handler = new Handler();

    /**
     * Reposts itself every two seconds after each status read until destroy or onPause removes it.
     * IO errors are only printed, so polling continues even when the file can't be read.
     */
    private Runnable ctp_task = new Runnable() {
        public void run() {
            SetUpgradeResult();
            ctp_handler.postDelayed(ctp_task, 2000);
        }
    };

    /**
     * Reads only the first line of the file; an IOException leaves the previous text in place.
     */
    private void setCurrentVersionValue(){

        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/ctp_if_upgrade_version"), 256);
            try {
                String tpvalue = br.readLine();
                Log.d("Midtest-tpupdate_ms", "set currentVersionValue");
                tv_CurrentVersionValue.setText(tpvalue);
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setLowVersionValue(){

        try {
            // Reads the first line of the old-version file in the same way.
            BufferedReader br = new BufferedReader(new FileReader("/proc/ctp_if_upgrade_old_version"), 256);
            try {
                String tpvalue = br.readLine();
                Log.d("Midtest-tpupdate_ms", "set LowVersionValue");
                tv_LowVersionValue.setText(tpvalue);
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the proc node for writing and writes the fixed command string to request the update.
     * Any IOException is only printed, and the click handler still starts polling, which then
     * shows whatever the file returns.
     */
    private void startTpUpgrade(){
        try {
            FileWriter fstream = new FileWriter("/proc/ctp_if_upgrade");
            BufferedWriter out = new BufferedWriter(fstream, 64);
            try {
                String tpversion = "tp_update_13800000000";
                out.write(tpversion);
                out.flush();
                out.close();
                fstream.close();
            } finally {
                out.close();
                fstream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the first line read back from the node the command was written to. When it equals
     * "Success" exactly, the current version is read again so the screen shows the new firmware.
     */
    private void SetUpgradeResult(){
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/ctp_if_upgrade"), 256);
            try {
                String tpversion = br.readLine();
                Log.d("Midtest-tpupdate_ms", "SetUpgradeResult - tp Version = "+ tpversion);
                tv_Upgrade_Status_value.setText(tpversion);
                if("Success".equals(tpversion)){
                    setCurrentVersionValue();
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Consumes the listed keys, back and home included, so the screen is left only through
        // Exit or onPause.
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
	    case KeyEvent.KEYCODE_HOME:
           case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
