/*
 * Shows the output of two sysfs test files, an open test and a short test, and lets the operator
 * pass only when both report success. onCreate wires the layout and buttons, disables the ok
 * button, then calls readInfo once. readInfo fills the shared StringBuilder with each file's lines
 * under a heading, sets one result flag per file, shows the text, and enables the ok button when
 * both flags are true. Either button, or a HOME key release, ends the activity through destroy
 * with result code 1, -1 or 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TpRawData extends Activity {
	private static final String LONGCHEER_TP_TEST_RESULT = "com.velrolia.midtest.com.velrolia.midtest";

	private final String TAG = "TpRawData";
	/**
	 * Test result file.
	 */
	private static final String TPRAWDATA_OPEN_STAUTS_PATH = "/sys/gtp_test/opentest";
	/**
	 * A line containing PASS in this file sets mResult2, while the open file needs SUCCEED
	 * instead.
	 */
	private static final String TPRAWDATA_SHORT_STAUTS_PATH = "/sys/gtp_test/shorttest";

	private TextView mMainView;
	/**
	 * Accumulates both headings and every line read from both files; it is only appended to, once
	 * per activity instance.
	 */
	StringBuilder sb = new StringBuilder();
	/**
	 * mResult1 tracks the open file and mResult2 the short file; both start false, so a missing or
	 * unreadable file keeps the ok button disabled.
	 */
	private boolean mResult1 = false;
	private boolean mResult2 = false;
	private Context mContext = null;
	Button local_ok_button;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tprawdata);

		mContext = getApplicationContext();

		// set main view
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);

		mMainView.setMovementMethod(ScrollingMovementMethod.getInstance());
		TV.setText(getString(R.string.TprawdataTest).toString());
		TV.setTextColor(Color.RED);

		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		// Disabled before readInfo runs, and readInfo is the only place that enables it, so
		// passing requires both success tokens.
		local_ok_button.setEnabled(false);
		// Runs once, synchronously on the main thread, while the activity is being created.
		readInfo();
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

	/**
	 * Hands res to the caller through setResult with an empty Intent, then closes: 1 from the ok
	 * button, -1 from the error button, 2 from a HOME release.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	/**
	 * neither clicking, back key, camera key, settings key or searching key
	 * should have any response
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the listed keys so they do nothing; HOME's down event is also
		// consumed, and only its ACTION_UP finishes the activity. Any other key goes to the
		// default dispatch.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.d("TpRawData", "destroy 2");
				destroy(2);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
			return true;
		default: {
			return super.dispatchKeyEvent(event);
		}
		}
	}

	private void readInfo() {
		Log.d(TAG, "readInfo -- start");
		// A missing file throws FileNotFoundException, an IOException caught below; the open
		// heading is appended only after the reader opens, so it is absent in that case.
		File file_open = new File(TPRAWDATA_OPEN_STAUTS_PATH); // open test

		String line = "";

		try {
			BufferedReader br_open = new BufferedReader(
					new FileReader(file_open));
			sb.append(getString(R.string.tprawdata_open).toString() + "\n");
			try {
				while ((line = br_open.readLine()) != null) {

					Log.e(TAG, "line" + line);
					// indexOf >= 0 matches the token anywhere in the line, including at its start.
					// Any matching line sets the flag, and it
					// is never cleared.
					if (line.indexOf("SUCCEED") >= 0) {
						Log.e(TAG, "line--SUCCEED");
						mResult1 = true;
					}
					sb.append(line);
					sb.append("\n");
				}
			} finally {
				// Closes the reader even when readLine throws; an error from either then reaches
				// the outer catch.
				br_open.close();
			}

		} catch (IOException e) {
			// Errors are only printed; mResult1 stays false unless a matching line was read before
			// the failure.
			e.printStackTrace();
		}

		sb.append("\n");
		// Unlike the open heading, this one is appended before the file is opened, so it shows
		// even when the short file is missing.
		sb.append(getString(R.string.tprawdata_short).toString() + "\n");
		File file_short = new File(TPRAWDATA_SHORT_STAUTS_PATH); // short test

		String line_short = "";

		try {
			BufferedReader br_short = new BufferedReader(new FileReader(
					file_short));
			try {
				while ((line_short = br_short.readLine()) != null) {

					Log.e(TAG, "line_short" + line_short);
					// Example: a line "short test PASS" sets mResult2, but a line holding only
					// SUCCEED does not, because each file is matched against its own token.
					if (line_short.indexOf("PASS") >= 0) {
						Log.e(TAG, "line_short--PASS");
						mResult2 = true;
					}
					sb.append(line_short);
					sb.append("\n");
				}
			} finally {
				br_short.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Shows the combined text; it scrolls through the movement method set in onCreate.
		mMainView.setText(sb);

		// Both flags are needed: for example, SUCCEED in the open file with the short file missing
		// leaves the button disabled.
		if (mResult1 && mResult2) {	
				local_ok_button.setEnabled(true);
		}
		Log.d(TAG, "readInfo--end");
	}
}
