/*
 * Reads the stored ATV result and reports it back to the caller. onStart parses the first line of
 * the atvresult file that ATV writes and shows pass, fail or no data. Two seconds later the task
 * returns mTestResult as the activity's result code and finishes: 1 for pass, -1 for fail, and 0
 * for a missing, empty or unreadable file.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ATVCheck extends Activity {
	private static final String TAG = "Midtest-ATVcheck";
	private final String mATVTestResultFile = "/data/data/com.velrolia.midtest/atvresult";
	private TextView mATVCheck;
	/**
	 * Holds 1, -1 or 0 as set in onStart; task returns it as the result code.
	 */
	private int mTestResult;

	private Handler timeout_handler = new Handler();
	private Runnable task = new Runnable() {
		public void run() {
			Intent mIntent = new Intent();
			setResult(mTestResult, mIntent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the gpscheck layout, of which only the info view is used.
		setContentView(R.layout.gpscheck);
		mATVCheck = (TextView) findViewById(R.id.info);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");

		File file = new File(mATVTestResultFile);
		if (file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(mATVTestResultFile));
				String TestInfo = br.readLine();
				if (TestInfo != null) {
					Log.d(TAG, "kestrel:" + TestInfo);
				}
				br.close();
				Log.d(TAG, "[Kestrel] get testinfo:" + TestInfo);
				// A line counts as a result only if it is longer than three characters and
				// contains ATV. Then ATV:PASS anywhere in it is a pass, and anything else, such as
				// ATV:FAIL, is a fail. An empty file gives a null line, so length() throws and the
				// catch reports no test data.
				if (TestInfo.length() > 3 && TestInfo.indexOf("ATV") != -1) {
					if (TestInfo.indexOf("ATV:PASS") != -1) {
						Log.d(TAG, "[Kestrel] ATV:PASS");
						mATVCheck.setText(getString(R.string.ATVtestcheck).toString() + ":"
								+ getString(R.string.pass).toString());
						mTestResult = 1;
					} else {
						Log.d(TAG, "[Kestrel] ATV:FAIL");
						mATVCheck.setText(getString(R.string.ATVtestcheck).toString() + ":"
								+ getString(R.string.Fail).toString());
						mTestResult = -1;
					}
				} else {
					Log.d(TAG, "[Kestrel] ATV:NULL");
					mATVCheck.setText(getString(R.string.ATVtestcheck).toString() + ":"
							+ getString(R.string.notestdata).toString());
					mTestResult = 0;
				}
			} catch (Exception e1) {
				Log.d(TAG, "[Kestrel] ATV:buffer reader error");
				mATVCheck.setText(getString(R.string.ATVtestcheck).toString() + ":"
						+ getString(R.string.notestdata).toString());
				mTestResult = 0;
				Log.e(TAG, e1.toString());
			}
		} else {
			Log.d(TAG, "[Kestrel] ATV:NULL");
			mTestResult = 0;
			mATVCheck.setText(getString(R.string.ATVtestcheck).toString() + ":"
					+ getString(R.string.notestdata).toString());
		}
		// Posted on every onStart, so the result stays on screen for 2 seconds before the activity
		// returns it.
		timeout_handler.postDelayed(task, 2000);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Blocks the same keys as the other test screens, so none of them can leave this screen
		// before the timed task finishes it.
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
