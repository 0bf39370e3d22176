/*
 * Runs an automatic touch panel test and reports pass (result 1) or fail (result -1) to the
 * caller. onCreate reads a sysfs info file and picks one of two paths by a marker string. The
 * first path launches an external test activity and waits for its verdict broadcast. The second
 * sets a system property and polls a sysfs file for "PASS" or "FAIL". A 30 s timeout, armed before
 * either path starts, marks failure if no verdict arrives, and the fail button ends the test at
 * once. All runnables go through one Handler.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class TouchpanelAutoTest extends Activity implements View.OnClickListener {

   /**
    * Time in ms before mTimeoutTask declares failure.
    */
   final private long mTimeout = 30000;

   /**
    * Time in ms before the chosen test path starts.
    */
   final private long mStartTime = 10;
   /**
    * Polling interval in ms for the check tasks.
    */
   final private long mCheckTime = 100;
   /**
    * Time in ms the verdict stays on screen before the activity finishes.
    */
   final private long mFinishTime = 1000;
   private TextView mTitle, mMsg;
   private IntentFilter filter; 
   /**
    * Created with the activity, so every posted runnable runs on the thread that owns the views.
    */
   private Handler mHandler = new Handler();

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.touchpanel_autotest);

       Button tpExit = (Button) findViewById(R.id.tp_auto_fail);
       tpExit.setOnClickListener(this);

       mTitle = (TextView) findViewById(R.id.tp_auto_title);
       mMsg = (TextView) findViewById(R.id.tp_auto_msg);

       filter = new IntentFilter();
       // Listens for the action carrying the external test's verdict.
       filter.addAction("com.focaltech.ft_terminal_test");     
       registerReceiver(mBroadcastReceiver,filter);

       mHandler.postDelayed(mTimeoutTask, mTimeout);
       try {
        // Reads at most 1024 bytes in a single read. The whole buffer, including unused zero
        // bytes, becomes the string searched below.
        byte[] re = new byte[1024];
        String line = "";
        File localFile = new File("/sys/android_tp/tp_info");
        FileInputStream localFileInputStream = new FileInputStream(localFile);
        localFileInputStream.read(re, 0, re.length);
        localFileInputStream.close();
        line = line + new String(re);
        Log.d("rsmith","------------br.readLine : " + line);          
        if(line != null){                           
            // Neither marker means nothing is posted, so only the timeout or the fail button ends
            // the activity.
            if(line.contains("FocalTech")){             
                    mHandler.postDelayed(mWriteTask, mStartTime);
            } else if(line.contains("ATMEL")){
                mHandler.postDelayed(mWriteTask2,mStartTime);   
            }                        
            
        }else {                         
            Log.d("rsmith","error,no tp match");
        }                                   
    } catch (Exception e) {
        e.printStackTrace();
    } 
   }

   private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() { 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();  
			Log.d("jdoe", "action=" + action);
			if("com.focaltech.ft_terminal_test".equals(action)){
				Log.e("jdoe", "EXAMPLECO_TP_TEST_RESULT");
				// A missing extra defaults to -1, so only an explicit 0 counts as a pass.
				int testResult = intent.getIntExtra("testResult", -1);
				Log.d("jdoe", "testResult="+testResult);
				if(testResult == 0){
					destroy(1);
				}
				else{
					destroy(-1);
				}
				
			}  
		} 
   }; 
   
   /**
    * The fail button ends the test with -1 right away.
    */
   public void onClick(View v) {
       setResult(-1);
       finish();
   }
   /**
    * Shows the timeout text, sets -1, and finishes after mFinishTime.
    */
   private Runnable mTimeoutTask = new Runnable() {
       public void run() {
           mTitle.setText(R.string.tp_autotest_fail_timeout);
           setResult(-1);
           mHandler.postDelayed(mFinishTask, mFinishTime);
       }
   };
   /**
    * Reads the first line of the result file. "PASS" gives result 1 and "FAIL" gives -1, each
    * followed by finishing after 1 s. Any other text, or an empty file, reposts this task in 100
    * ms.
    */
   private Runnable mCheckTask = new Runnable() {
       public void run() {
		BufferedReader tpreader = null;
       try {
		   tpreader = new BufferedReader(new FileReader("/proc/ctp_selftest"), 256);
           try {
				   String tpversion;
				   if ((tpversion = tpreader.readLine()) != null) {
					   mMsg.setText(tpversion);
					   if (tpversion.equals("PASS")) {
						   mTitle.setText(R.string.tp_autotest_pass);
						   setResult(1);
						   mHandler.postDelayed(mFinishTask, mFinishTime);
					   } else if (tpversion.equals("FAIL")) {
						   mTitle.setText(R.string.tp_autotest_fail);
						   setResult(-1);
						   mHandler.postDelayed(mFinishTask, mFinishTime);
					   } else {
						   	mHandler.postDelayed(mCheckTask, mCheckTime);
						   }

					   } else {
						   mHandler.postDelayed(mCheckTask, mCheckTime);
					   }
			   } catch (Exception e) 
			   { 
			   e.printStackTrace(); 
				} finally {
					tpreader.close();
				}
	  	} catch ( IOException e){
	  		e.printStackTrace();
	  	}
       }
   };
   
   /**
    * Uses the same polling protocol as mCheckTask, reading a different sysfs file. It reposts
    * itself every 100 ms until it sees "PASS" or "FAIL".
    */
   private Runnable mCheckTask2 = new Runnable() {
   public void run() {
	   BufferedReader tpreader = null;
       try {
		   tpreader = new BufferedReader(new FileReader("/sys/bus/i2c/devices/4-004a/t25"), 256);
           try {
				   String tpversion;
				   if ((tpversion = tpreader.readLine()) != null) {
					   mMsg.setText(tpversion);
					   if (tpversion.equals("PASS")) {
						   mTitle.setText(R.string.tp_autotest_pass);
						   setResult(1);
						   mHandler.postDelayed(mFinishTask, mFinishTime);
					   } else if (tpversion.equals("FAIL")) {
						   mTitle.setText(R.string.tp_autotest_fail);
						   setResult(-1);
						   mHandler.postDelayed(mFinishTask, mFinishTime);
					   } else {
						   	mHandler.postDelayed(mCheckTask2, mCheckTime);
						   }
        		} else {
        			mHandler.postDelayed(mCheckTask2, mCheckTime);
        		}
			} catch (Exception e) 
			{ 
			e.printStackTrace();
			} finally {
				tpreader.close();
			}
	  	} catch ( IOException e){
	  		e.printStackTrace(); 
	  	}
   }
};


   /**
    * Starts the external test activity with fixed extras, whose meaning belongs to that activity.
    * A failure to start it, such as ActivityNotFoundException, is only logged, and the test then
    * waits for the timeout.
    */
   private Runnable mWriteTask = new Runnable() {
       public void run() {
	   Intent intent = new Intent();
	   try 
	   {   
		intent.setComponent(new ComponentName	
        ("com.focaltech.ft_terminal_test","com.focaltech.ft_terminal_test.MainActivity"));
		intent.putExtra("command", 1);
		intent.putExtra("view", 1);
		intent.putExtra("autoFinish", 2);
		intent.putExtra("delay", 0);
		intent.putExtra("reTry", 0);
		startActivity(intent);
		Log.d("jdoe", "startActivity");
    	} catch (Exception e) {
		   Log.e("jdoe", e.toString());
    	}
       }
   };
   
   private Runnable mWriteTask2 = new Runnable() {
   public void run() {
   	  // Sets the property to 1 and then straight back to 0, then starts polling 10 ms later.
   	  SystemProperties.set("sys.debug.write_tp2", "1");
   	  SystemProperties.set("sys.debug.write_tp2", "0");
      mHandler.postDelayed(mCheckTask2, 10);
      }
   };
   private Runnable mFinishTask = new Runnable() {
       public void run() {
           finish();
       }
   };

   /**
    * Used for the broadcast verdict. It finishes at once, without the delay the polling path uses.
    */
   private void destroy(int res) {
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
   }

}
