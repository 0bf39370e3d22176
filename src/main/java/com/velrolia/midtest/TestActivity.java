/*
 * Provides protected helpers for test screens that report pass or fail to their caller.
 * initButtons wires the ok_button and error_button views to finish with result 1 or -1. Key
 * handling swallows a fixed set of hardware and navigation keys, and a Home key release finishes
 * with result 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class TestActivity extends Activity {

	private String TAG = "TestActivity";
	protected Button mBtnOk;
	protected Button mBtnError;

	/**
	 * Sets only the result code; the new Intent is never attached.
	 */
	protected void destroy(int result) {
		new Intent();
		setResult(result);
		finish();
	}

	/**
	 * Call this after setContentView with a layout holding both ids, since the listener setup
	 * dereferences the views it finds.
	 */
	protected void initButtons() {
		mBtnOk = (Button) findViewById(R.id.ok_button);
		mBtnError = (Button) findViewById(R.id.error_button);
		
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				destroy(1);
			}
		});
		
		mBtnError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				destroy(-1);
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true marks the event as consumed, so the keys listed below have no effect.
		boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.d(TAG, "destroy 2");
				destroy(2);
			}
			break;
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
}
