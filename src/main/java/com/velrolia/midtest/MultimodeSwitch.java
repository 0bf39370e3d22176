/*
 * Lets the user pick one of five modes with radio buttons, stored as a persistent system property
 * with values "0" to "4". onCreate reads the stored value and checks the matching button before
 * attaching the change listener, so the initial check writes nothing. After that, each selection
 * writes its index string at once, and the exit button just finishes the activity.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class MultimodeSwitch extends Activity {
	private RadioGroup mPref;
	private RadioButton mMode1;
	private RadioButton mMode2;
	private RadioButton mMode3;
	private RadioButton mMode4;
	private RadioButton mMode5;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.multimodeswitch);
		Log.d("Multimode switch", "multimode switch onCreate");

		Button local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);

		mPref = (RadioGroup) findViewById(R.id.prefersel);
		mMode1 = (RadioButton) findViewById(R.id.mode1);
		mMode2 = (RadioButton) findViewById(R.id.mode2);
		mMode3 = (RadioButton) findViewById(R.id.mode3);
		mMode4 = (RadioButton) findViewById(R.id.mode4);
		mMode5 =(RadioButton) findViewById(R.id.mode5);
		int mode;
		mode = getMode();
		switch (mode) {
		case 0:
			mPref.check(R.id.mode1);
			break;
		case 1:
			mPref.check(R.id.mode2);
			break;
		case 2:
			mPref.check(R.id.mode3);
			break;
		case 3:
			mPref.check(R.id.mode4);
			break;
		case 4:
			mPref.check(R.id.mode5);
			break;
		// A stored value outside 0–4 shows the first button but leaves the property as it is until
		// the user picks one.
		default:
			mPref.check(R.id.mode1);
			break;
		}

		mPref.setOnCheckedChangeListener(mChangePreferSelect);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	private void setMode(String mode) {

		SystemProperties.set("persist.yulong.defaultmode", mode);
	}

	private int getMode() {
		// With no stored value, 1 is returned, so the second button starts checked.
		int value = SystemProperties.getInt("persist.yulong.defaultmode", 1);
		return value;
	}

	private RadioGroup.OnCheckedChangeListener mChangePreferSelect = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkId) {

			// Ids are compared against the buttons' own ids; a checked id matching none of the
			// five writes nothing.
			if (checkId == mMode1.getId()) {

				setMode("0");

			} else if (checkId == mMode2.getId()) {
				setMode("1");

			} else if (checkId == mMode3.getId()) {
				setMode("2");

			} else if (checkId == mMode4.getId()) {
				setMode("3");

			} else if (checkId == mMode5.getId()) {
				setMode("4");
			}

		}
	};

}
