/*
 * Shows two version strings for a manual check: Build.INTERNAL and the system property
 * persist.radio.version.mpssin. The OK and error buttons finish with 1 and -1, and the listed
 * hardware keys are swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InternalVersionNumber extends Activity {
	StringBuilder mGlobal_sb = new StringBuilder();
	private int count;
	private TextView build;
	private TextView arm9innernal;

	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		count = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internalversion);
		build = (TextView) findViewById(R.id.build);
		arm9innernal = (TextView) findViewById(R.id.arm9innernal);
		build.setText(Build.INTERNAL);
		// An empty default is shown when the property is unset.
		arm9innernal.setText(SystemProperties.get(
				"persist.radio.version.mpssin", ""));
		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};

	/**
	 * Listed keys return true on both down and up, so neither the activity nor default handling
	 * acts on them; all other keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}
}
