/*
 * Shows the build version and the SN, BT and FT test results read from an external command, and
 * returns an OK or error result to the caller. onStart posts a one-second timeout and runs the
 * command. A StreamGobbler thread scans the error stream for a line containing "TESTINF", cancels
 * the timeout and sets the three fields on the main thread. If nothing cancels the timeout first,
 * it sets all three fields to NULL. BACK is among the keys swallowed by dispatchKeyEvent, so it
 * does not finish the activity.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomVersionSn extends Activity
{
	private static final String TAG = "Midtest-CustomVersionSn";
	StringBuilder mGlobal_sb = new StringBuilder();
	private TextView mVersion;
    private TextView mSn;
    private TextView mBt;
    private TextView mFt;

    private int count;

    private String mTestInfo = null;
    private String mBltaddr = null;
    private String mSnNum = null;
    private String mImeiNum = null;
	private final int NV_TEST_INF2_I = 7235;
	private final int NV_BD_ADDR_I = 447;
	private final int NV_LCTSN_SN_I = 7233;
	private final int NV_UE_IMEI_I = 550;
	private final int NV_MEID_I = 1943;
	private final int NV_ESN_I = 0;	

    	/**
    	 * Created during construction, so it is bound to the main looper and task runs on the UI
    	 * thread.
    	 */
    	private Handler timeout_handler = new Handler();
    	
    	private Runnable task = new Runnable()
    	{
        	public void run()
        	{
		// Fires one second after onStart unless a TESTINF line has removed it first.
		Log.d(TAG,"Macle timeout then SN,BT,FT is NULL");
		mSn.setText("[SN]:NULL");
		mBt.setText("[BT]:NULL");
		mFt.setText("[FT]:NULL");
        	}
    	};

    	View.OnClickListener listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			destroy(1);
		}
	};

    	View.OnClickListener listener2 = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			destroy(-1);
		}
	};
    /**
     * Removes the pending timeout so it cannot set the views after finishing, then returns flag as
     * the result code. The OK button passes 1, the value of RESULT_FIRST_USER, and the error
     * button passes -1, the value of RESULT_OK.
     */
    private void destroy(int flag)
    {
   	timeout_handler.removeCallbacks(task);
    	Intent mIntent = new Intent(); 
    	setResult(flag, mIntent); 
    	finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.customversion);

    	mVersion = (TextView)findViewById(R.id.version);
    	mVersion.setText("[VERSION]:" + Build.CUSTOM_INTERNAL);

    	mSn=(TextView)findViewById(R.id.sn);
    	mBt=(TextView)findViewById(R.id.bt);
    	mFt=(TextView)findViewById(R.id.ft);

    	Button   local_ok_button = (Button)findViewById(R.id.ok_button);
    	Button   local_error_button = (Button)findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Log.e(TAG, "++ ON START ++");
		String cmd = "readwritenv " + NV_TEST_INF2_I;
		// Posted before the command runs, so a "TESTINF" line read while send_command waits for the
		// process cancels it.
		timeout_handler.postDelayed(task, 1000);
		// send_command runs on the main thread and blocks in waitFor until the process exits, so
		// the timeout and the posted field updates can run only after onStart returns.
		send_command(cmd);
		Log.d(TAG, "testnv");
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	private void send_command(String arg)
	{
		Process proc = null;

		Log.d(TAG, "send_command()");

		try
		{
			proc = Runtime.getRuntime().exec(arg);

			Log.d(TAG, "send command is:"+arg);

			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");

			// any output?
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");

			// kick them off
			errorGobbler.start();
			outputGobbler.start();

			proc.waitFor();
		}catch(Exception ex)
		{
	  	  	ex.printStackTrace();
		}
    	}

	//disable up down left right and other operation
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean isConsume = false;
		// Returning true without calling super drops the key, so every listed key, including BACK,
		// has no effect here; all other keys take the normal dispatch path.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_ENTER:
				isConsume = true;
				break;

			default:
				isConsume = super.dispatchKeyEvent(event);
		}

		return isConsume;
    	}

	class StreamGobbler extends Thread
	{
		InputStream is;
		String type;

		StreamGobbler(InputStream is, String type)
		{
			this.is = is;
				this.type = type;
		}

		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line=null;
				while ( (line = br.readLine()) != null){
					if(type.equals("Error")) {
						Log.e(TAG, line);

                    				// Only error-stream lines are scanned; a TESTINF line on
                    				// standard output is just logged.
                    				if (line.indexOf("TESTINF") !=-1)
                    				{
                        				// Removing the timeout here keeps it from later
                        				// overwriting the parsed results with NULL.
                        				timeout_handler.removeCallbacks(task);
                        				// Copied into a final local so the posted Runnable reads
                        				// this line even after the loop has moved on to the next
                        				// read.
                        				final String testinf = line;
                        				// The fields are views, so they are set on the main thread.
                        				runOnUiThread(new Runnable() {
                        				public void run() {
                        				// Each result is matched by substring, PASS before FAIL,
                        				// with NULL when neither appears. For example, "TESTINF
                        				// SN:PASS BT:FAIL" shows SN as PASS, BT as FAIL and FT as
                        				// NULL.
                        				if (testinf.contains("SN:PASS"))
                        				{
                            					mSn.setText("[SN]:PASS");
                        				}
                        				else if (testinf.contains("SN:FAIL"))
                        				{
                            					mSn.setText("[SN]:FAIL");
                        				}
                        				else
                        				{
                            					mSn.setText("[SN]:NULL");
                        				}
                        				if (testinf.contains("BT:PASS"))
                        				{
                            					mBt.setText("[BT]:PASS");
                        				}
                        				else if (testinf.contains("BT:FAIL"))
                        				{
                            					mBt.setText("[BT]:FAIL");
                        				}
                        				else
                        				{
                            					mBt.setText("[BT]:NULL");
                        				}
                        				if (testinf.contains("FT:PASS"))
                        				{
                            					mFt.setText("[FT]:PASS");
                        				}
                        				else if (testinf.contains("FT:FAIL"))
                        				{
                            					mFt.setText("[FT]:FAIL");
                        				}
                        				else
                        				{
                            					mFt.setText("[FT]:NULL");
                        				}
                        				}
                        				});
                    				}
					}
					else {
						Log.d(TAG, line);
					}
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
    	}
}
