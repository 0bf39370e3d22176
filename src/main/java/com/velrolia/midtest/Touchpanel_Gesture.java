/*
 * Drives a touch panel gesture check through two sysfs files of the touch driver. Every step is
 * posted on one main-thread Handler, so the tasks share mTitle and the result without locking. 100
 * ms after creation, mWriteTask writes to gesture_control and posts mCheckTask. That task reads
 * one line of gesture_data 100 ms later, passes or fails on bit 6 of its fifth byte, and finishes
 * one second after the verdict. Separately, a 30 s timeout marks failure, and the fail button ends
 * the activity at once with -1.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Touchpanel_Gesture extends Activity implements View.OnClickListener{

    private TextView mTitle;
    private TextView mMsg;
    
    /**
     * Delays in milliseconds: 30 s until the timeout verdict, 100 ms before the first write and
     * before the check, and 1 s between showing a verdict and finishing.
     */
    private final long mTimeout = 30000L;
    private final long mStartTime = 100L;
    private final long mCheckTime = 100L;
    private final long mFinishTime = 1000L;
    /**
     * Used only as the buffer size of the reader and writer.
     */
    private final int MAX_LENGTH = 4;
    
    private Handler mHandler = new Handler();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touchpanel_gesture_test);

        Button tpExit = (Button)findViewById(R.id.tp_gesture_fail);
        tpExit.setOnClickListener(this);

        mTitle = (TextView)findViewById(R.id.tp_gesture_title);
        mMsg = (TextView)findViewById(R.id.tp_gesture_msg);

        mHandler.postDelayed(mTimeoutTask, mTimeout);
        mHandler.postDelayed(mWriteTask, mStartTime);
	}

    @Override
    public void onClick(View v) {

        setResult(-1);
        finish();
    }

    private Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run(){
            // The result is fixed to -1 here, and finishing is delayed so the failure text can be
            // seen.
            mTitle.setText(R.string.tp_gesture_test_fail);
            setResult(-1);
            mHandler.postDelayed(mFinishTask, mFinishTime);
        }  
    };

    
    private Runnable mCheckTask = new Runnable() {
        @Override
        public void run(){
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/mx_tsp/gesture_data"),MAX_LENGTH);
                // When no data is ready the check is not posted again, so the timeout decides the
                // result.
                if (!reader.ready()) {
                    reader.close();
                    return;
                }
            try {
                String tpversion = reader.readLine();
                // A line shorter than five bytes makes the index below throw; the catch only logs
                // it, and the timeout again settles the outcome.
                byte bytearr[] = tpversion.getBytes("UTF8");
                if (tpversion != null) {
                	// Checks bit 6 of the fifth byte reported by the driver
                	byte bytesixth = (byte)((bytearr[4]>>6) & 1);
                    // A set bit passes with result 1 and a clear bit fails with -1; either way
                    // finish follows after mFinishTime, so the message stays visible.
                    if(bytesixth == 1||bytesixth == 0x10) {
                    	mTitle.setText(R.string.tp_gesture_test_pass);
                    	setResult(1);
                    	mHandler.postDelayed(mFinishTask, mFinishTime);
                    } else {
                    	mTitle.setText(R.string.tp_gesture_test_fail);
                    	setResult(-1);
                    	mHandler.postDelayed(mFinishTask, mFinishTime);
                    	
                    }
                } else {
                mHandler.postDelayed(mCheckTask, mCheckTime);
                }
            } catch (Exception e) {
                e.printStackTrace(); 
            }
            finally {
                reader.close();
            }
           } catch (IOException e) {
               e.printStackTrace();
           }
        }
    };
    
    private Runnable mWriteTask = new Runnable() {
        @Override
        public void run(){
           try {
               FileWriter fw = new FileWriter("/sys/devices/mx_tsp/gesture_control");
               BufferedWriter writer = new BufferedWriter(fw,MAX_LENGTH);
            try {
                    char[] charArr = {};
                    writer.write(charArr,0,charArr.length);
                    writer.flush();
            } finally {
                writer.close();
                fw.close();
            }
           } catch (IOException e) {
               e.printStackTrace();
           }

           // Posted after the write attempt whether or not it threw, so a failed write still leads
           // to a read.
           mHandler.postDelayed(mCheckTask, mCheckTime);
        }
    };
    
    private Runnable mFinishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

}
