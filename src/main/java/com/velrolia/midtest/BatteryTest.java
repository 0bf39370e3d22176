/*
 * Reads two charge-IC values from sysfs files, shows them with a PASS or FAIL verdict, and returns
 * the tester's choice as an activity result. onCreate reads both values once. If both are nonzero
 * it evaluates them at once; otherwise it posts a task that reads and evaluates them again 200 ms
 * later, whatever they are then. updateInfoStatus appends to mGlobal_sb and is the only place that
 * enables OK. OK returns 1, the error button -1 and a released Home key 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

public class BatteryTest extends Activity {

	private final String TAG = "Midtest-BatteryTest";
	
	Button local_ok_button;
	private TextView mTextView;
	private TextView mtv;
	
	/**
	 * Text shown in mtv; cleared in onCreate and appended to by updateInfoStatus.
	 */
	StringBuilder mGlobal_sb = new StringBuilder("");
	
	private int bq_value2=0;
	private int bq_value6=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.batterytest);
		mTextView = (TextView) findViewById(R.id.test);
		mtv= (TextView) findViewById(R.id.testinfo);
		
		mTextView.setText(getString(R.string.battery_test).toString());
		mTextView.setTextColor(Color.parseColor("#FF0000"));
		
		local_ok_button = (Button)findViewById(R.id.ok_button);
    	Button local_error_button = (Button)findViewById(R.id.error_button);
    	local_ok_button.setOnClickListener(listener);
    	local_error_button.setOnClickListener(listener2);
		local_ok_button.setEnabled(false);
		// Starts this launch's report text empty, so only the coming evaluation appears.
		mGlobal_sb.setLength(0);
		
		bq_value2 = getBqstatus02();
		bq_value6 = getBqstatus06();        	
    	
		Log.d(TAG, "getsensorps(): " + bq_value2 + ",bq_value6:" + bq_value6);
		
		// Retry once later if the charge IC has not reported yet
		if(bq_value2 != 0 && bq_value6 != 0)
		{
			updateInfoStatus(bq_value2, bq_value6);
		}
		else
		{
			timeout_handler.postDelayed(moduledtask,200);
		}
	}

	protected void onResume() {
		super.onResume();
	
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// consumed starts true, so listed keys and Home are swallowed; only the default case asks
		// the superclass.
		boolean consumed = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			break;
		case KeyEvent.KEYCODE_HOME:
			// Home is swallowed on press and release, and only the release finishes, with result
			// 2.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				destroy(2);
			}
			break;
		default:
			consumed = super.dispatchKeyEvent(event);
			break;
		}
		return consumed;
	}

	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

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

	private int getBqstatus02() {
		BufferedReader msensorps = null;
		String mdata = null;
		try {
			// Reads only the first line, and the finally block closes the reader even if readLine
			// throws. An IOException such as a missing file gives 0, the same as an empty file
			// where readLine returns null. A line that is not an integer after trimming makes
			// parseInt throw NumberFormatException, which is not caught here.
			msensorps = new BufferedReader(new FileReader("/sys/devices/platform/fan5405-user/charge_ic_access_get_02"), 256);
			try {
				mdata = msensorps.readLine();
			} finally {
				msensorps.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}

		Log.d(TAG, "getBqstatus02  mdata =" + mdata);

		return (mdata != null) ? Integer.parseInt(mdata.trim()) : 0;
	}

	private int getBqstatus06() {
		BufferedReader msensorps = null;
		String mdata = null;
		try {
			msensorps = new BufferedReader(new FileReader("/sys/devices/platform/fan5405-user/charge_ic_access_get_06"), 256);
			try {
				mdata = msensorps.readLine();
			} finally {
				msensorps.close();
			}
		} catch (IOException e) {
			// The catch does not return, but mdata is still null here, so a failed read also
			// yields 0.
			e.printStackTrace();
		}

		Log.d(TAG, "getBqstatus06  mdata =" + mdata);

		return (mdata != null) ? Integer.parseInt(mdata.trim()) : 0;
	}

	public void updateInfoStatus(int value2, int value6){			
	
		// Example text: "V2:170,V6:119", a newline, then "PASS".
		mGlobal_sb.append("V2:"+value2 + ",V6:" + value6);
			mGlobal_sb.append("\n");
			
			Log.d(TAG, "updateInfoStatus  mGlobal_sb =" + mGlobal_sb);
			
			
			
			// Both thresholds must hold: 170 with 119 passes, while 169 with 200, or 170 with 118,
			// fails. A 0 from a failed read always fails.
			if(value2>=170 && value6 >= 119)			
				{
				   local_ok_button.setEnabled(true);
				   mGlobal_sb.append("PASS");
				}
				else
				{
					 local_ok_button.setEnabled(false);
					 mGlobal_sb.append("FAIL");
				}

			mtv.setText(mGlobal_sb);
  	} 
	
	/**
	 * Created with the activity on the main thread, so the delayed task runs on the UI thread and
	 * may update views.
	 */
	private Handler timeout_handler = new Handler(); 
	
	private  Runnable  moduledtask = new Runnable() {
		public void run() 
		{
			int value2 = 0;
			int value6 = 0;
			
			value2 = getBqstatus02();
			value6 = getBqstatus06();
			
			Log.d(TAG, " moduledtask value2 =" + value2 +",value6:"+value6);
			
			// Evaluates whatever it reads, zeros included, so there is no further retry after this
			// one.
			updateInfoStatus(value2, value6);
		}
	};

}
