/*
 * Shows the device's build version text on a test screen and returns the tester's pass or fail
 * choice to the launching activity as a result code. onCreate reuses the softversion layout, hides
 * its heading and divider, and fills one line from Build.EXTERNAL. Both buttons route through
 * destroy, with 1 or -1. dispatchKeyEvent consumes the listed hardware keys, BACK included, and
 * HOME ends the screen with result 2 only while mTestOver is true.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomInternalVersion extends Activity {
	static final String TAG = "Midtest-systeminfo";
	private TextView title, cutoff;
	private TextView internal, marm9_external;
	/**
	 * Gates the HOME exit in dispatchKeyEvent; onCreate resets it to false on every creation.
	 */
	private boolean mTestOver;
	StringBuilder mGlobal_sb = new StringBuilder();

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "destroy 1");
			destroy(1);
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "destroy -1");
			destroy(-1);
		}
	};

	/**
	 * setResult has to come before finish, because finish hands whatever result is set at that
	 * moment to the caller's onActivityResult.
	 */
	private void destroy(int res) {
		Log.d(TAG, "destroy result : " + res);
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.softversion);
		title = (TextView) this.findViewById(R.id.external_version);
		cutoff = (TextView) this.findViewById(R.id.cut_off_line14);
		// GONE rather than INVISIBLE, so the hidden heading and divider also take up no space in
		// the layout.
		title.setVisibility(View.GONE);
		cutoff.setVisibility(View.GONE);
		internal = (TextView) this.findViewById(R.id.external);
		internal.setText(android.os.Build.EXTERNAL);
		marm9_external = (TextView) this.findViewById(R.id.arm9external);


		Button local_ok_button;
		Button local_error_button;
		local_ok_button = (Button) findViewById(R.id.ok_button);
		local_error_button = (Button) findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		mTestOver = false;
	}

	/**
	 * Case-sensitive lookup of an English three-letter month, e.g. "Sep" gives "09". "sep",
	 * "September" or any other text gives null, and a null argument throws NullPointerException.
	 */
	private static String get_month_string(String temp) {
		String month = null;

		if (temp.equals("Jan")) {
			month = "01";
		} else if (temp.equals("Feb")) {
			month = "02";
		} else if (temp.equals("Mar")) {
			month = "03";
		} else if (temp.equals("Apr")) {
			month = "04";
		} else if (temp.equals("May")) {
			month = "05";
		} else if (temp.equals("Jun")) {
			month = "06";
		} else if (temp.equals("Jul")) {
			month = "07";
		} else if (temp.equals("Aug")) {
			month = "08";
		} else if (temp.equals("Sep")) {
			month = "09";
		} else if (temp.equals("Oct")) {
			month = "10";
		} else if (temp.equals("Nov")) {
			month = "11";
		} else if (temp.equals("Dec")) {
			month = "12";
		}
		return month;
	}

	/**
	 * Turns a date text into year_month_day_time form, or returns an empty string when the pattern
	 * is not found.
	 */
	private static String get_arm9_datetime(String formate_datetime) {
		String myear = null;
		String mmonth = null;
		String mday = null;
		String mtemp_month = null;
		String mtime = null;
		String St = null;
		int mtemp_day = 0;

		// Captures the month word, the day digits, a single space, a four-digit year and, after
		// any text, the last hh:mm:ss. E.g. "Jan 5 2012 10:20:30" gives Jan, 5, 2012 and 10:20:30.
		Pattern pattern = Pattern
				.compile("(\\w+)\\s+(\\d+)\\s(\\d{4}).*(\\d{2}:\\d{2}:\\d{2})");
		StringBuilder sb = new StringBuilder();
		Matcher m = pattern.matcher(formate_datetime);
		// Each later match overwrites the earlier one, so the last match in the string wins.
		while (m.find()) {
			mtemp_month = m.group(1);
			mtemp_day = Integer.parseInt(m.group(2));
			myear = m.group(3);
			mtime = m.group(4);

		}
		// With no match these stay null and sb is still empty. An unknown month word still reaches
		// the true branch, where its null month is appended as the text "null".
		if (mtemp_month != null && myear != null && mtime != null) {
			mmonth = get_month_string(mtemp_month);
			// The day is zero-padded, so the example above yields "2012_01_05_10:20:30".
			mday = String.format("%02d", mtemp_day);
			sb.append(myear);
			sb.append("_");
			sb.append(mmonth);
			sb.append("_");
			sb.append(mday);
			sb.append("_");
			sb.append(mtime);
			St = sb.toString();

		} else {
			St = sb.toString();
		}

		return St;
	}

	/**
	 * Returning true tells the framework the key is consumed, so nothing else acts on it. Only
	 * unlisted keys reach the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean can_key = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			// Acting on ACTION_UP alone means one press calls destroy(2) once, rather than once
			// for the down event and again for the up event.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mTestOver) {
					Log.d(TAG, "destroy 2");
					destroy(2);
				}
			}
			can_key = true;
			break;
		// These keys are consumed without further handling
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
			can_key = true;
			break;
		default:
			can_key = super.dispatchKeyEvent(event);
			break;
		}
		return can_key;
	}

}
