/*
 * Runs an ATV test by launching whatever activity answers the ATV_TESTMODE action and turning its
 * result into a pass or a fail. Each finishing path goes through destroy, which cancels the
 * pending timeout, rewrites the atvresult file with ATV:PASS or ATV:FAIL, sets this activity's
 * result to 1 or -1 and finishes. ATVCheck reads that same file. The ok and error buttons let the
 * operator record a pass or a fail by hand.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ATV extends Activity {
	private final String TAG = "Midtest-ATV";
	private final String mATVTestResultFile = "/data/data/com.velrolia.midtest/atvresult";
	private TextView info = null;
	private final int ATV_NUM = 110000;
	private final int TIME_EXIT = 2000 ;
	private int mTestResult = -1;
	private Handler timeout_handler = new Handler();
	/**
	 * Timeout action: it passes on 1 and fails on -1, which is the value left when no ATV activity
	 * could be started. On 0 it does nothing, leaving the screen open for the buttons.
	 */
	private Runnable task = new Runnable() {
		public void run() {
			timeout_handler.removeCallbacks(task);
			Log.d(TAG,"run--2 seconds exit,return fail");
			if (mTestResult == 1) {
				destroy(true);
			} else if (mTestResult == -1) {
				destroy(false);
			}
		}
	};
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(true);
		}
	};
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(false);
		}
	};

	/**
	 * The file is deleted and recreated, so it holds only this result. A write failure is only
	 * printed, and finish() still runs.
	 */
	private void destroy(boolean res){
		timeout_handler.removeCallbacks(task);
		File file = new File(mATVTestResultFile);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			FileWriter mATVWriter = new FileWriter(mATVTestResultFile);
			if (res){
				mATVWriter.write("ATV:PASS");
				setResult(1);
			} else {
				mATVWriter.write("ATV:FAIL");
				setResult(-1);
			}
			mATVWriter.flush();
			mATVWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
		}
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atv);
		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		info = (TextView) findViewById(R.id.info);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		mTestResult = -1;
		
		// If no activity handles the action, the start throws, and the message is shown. After
		// TIME_EXIT the task records a fail, because mTestResult is still -1.
		try {
			Intent in = new Intent("android.intent.action.ATV_TESTMODE");
			startActivityForResult(in, ATV_NUM);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			info.setText(getString(R.string.CannotFindAtv).toString());
			timeout_handler.postDelayed(task, TIME_EXIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 passes and -1 fails at once. Any other code sets mTestResult to 0, shows Fail
		// and waits for a button press, because the task ignores 0.
		if (requestCode == ATV_NUM) {
			Log.d(TAG, ""+resultCode);
			if (resultCode == 1){
				mTestResult = 1;
				info.setText(getString(R.string.Success).toString());
				destroy(true);
			} else if (resultCode == -1){
				mTestResult = -1;
				info.setText(getString(R.string.Fail).toString());
				destroy(false);
			} else {
				mTestResult = 0;
				info.setText(getString(R.string.Fail).toString());
			}
			timeout_handler.postDelayed(task, TIME_EXIT);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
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
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
