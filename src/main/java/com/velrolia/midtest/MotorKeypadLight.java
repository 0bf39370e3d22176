/*
 * Runs a button-backlight and vibration check. onCreate turns the button light off and, one second
 * later, starts a handler loop that flips the light every 500 ms. Each resume starts a repeating
 * vibration. The ok and error buttons both go through destroy, which stops the loop and the
 * vibration, sets the result code and finishes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MotorKeypadLight extends Activity {

	static final String TAG = "MotorKeypadLight";

	/**
	 * Chooses what the next run does. It starts false, so the first run turns the light off and
	 * sets it true, and the light then alternates every 500 ms.
	 */
	private boolean flag;
	Vibrator mVibrator;
	PowerManager mPM;

	private Handler handler = new Handler();
	// Toggles the button backlight every 500 ms
	private Runnable task = new Runnable() {
		public void run()  {
			if (flag) {
				try {
					mPM.setButtonLight(true);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				flag = false;
			} else {
				try {
					mPM.setButtonLight(false);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				flag = true;
			}
			// Reposting keeps the loop alive until removeCallbacks is called. A failed
			// setButtonLight is only logged, so the cycle goes on.
			handler.postDelayed(task, 500);
		}
	};

	/**
	 * Stops the loop and the vibration before finishing, since neither ends with the screen by
	 * itself. The ok button passes 1 as the result code and the error button passes -1.
	 */
	private void destroy(int res) {
		handler.removeCallbacks(task);
		mVibrator.cancel();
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motorkeypadlight);
		Button okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);

		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			mPM.setButtonLight(false);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		handler.postDelayed(task, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The array holds off and on times in milliseconds. Repeating from index 1 means the 100
		// ms lead-in happens only once, and the pattern loops until cancel is called in destroy or
		// onDestroy.
		mVibrator.vibrate(new long[] { 100, 300, 150, 400 }, 1);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(task);
		mVibrator.cancel();
		super.onDestroy();
	}

	/**
	 * Each listed key returns true for both its down and up events, so it never gets the
	 * activity's default handling; for example, BACK cannot close the screen. Any other key code
	 * falls to default and goes to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean bKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_POWER:
			break;
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_CALL:
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_FOCUS:
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			break;
		case KeyEvent.KEYCODE_ENTER:
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			bKey = false;
		}
		if (bKey) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
