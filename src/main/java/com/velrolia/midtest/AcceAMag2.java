/*
 * Checks only that the accelerometer and magnetic sensors deliver data. Any accelerometer event
 * passes, and the magnetic test passes once a reading differs from the first one stored. A task
 * posted in onCreate runs after 3 seconds. It either marks each unpassed test as an error and asks
 * for a retry, or finishes with result 1 if both tests passed. Whichever test passes second
 * enables OK, disables the error button, recolors the background and reschedules the task for 2
 * seconds. The screen therefore closes itself unless a button is pressed first.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AcceAMag2 extends Activity implements SensorListener {

	private final String TAG = "AcceAMag1";
	private TextView acc_view = null;
	private TextView mag_view = null;
	private TextView mTestAgain = null;	
	private boolean mag_result = false;
	/**
	 * Static, so it is shared by every instance of this class; onCreate resets it before the
	 * layout is set.
	 */
	private static boolean bValueChange = false;
	
	// true once an accelerometer event has arrived
	private boolean mAccResult = false;
	/**
	 * Baseline from the first magnetic event; it is null until then.
	 */
	private float[] temp_value = null;
	SensorManager sm = null;
	private LinearLayout mOutlayout = null;
	Button local_ok_button;
	Button local_error_button;

	private Handler handler = new Handler();

	/**
	 * Shows failed tests, or finishes with success when both passed.
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {
			// Runs 3000 ms after onCreate, or 2000 ms after both tests pass. In the second case
			// both flags are true, so only destroy(1) takes effect.
			if (!mag_result) {
				Log.d(TAG, "run()");
				String str1 = getString(R.string.magnetic_test).toString();
				String str2 = getString(R.string.error).toString();
				mag_view.setText(str1 + "---" + str2);
				mag_view.setTextColor(0xFFFF0033);				
			}
			if (!mAccResult) {				
				String str1 = getString(R.string.accelerator_test).toString();
				String str2 = getString(R.string.error).toString();
				acc_view.setText(str1 + "---" + str2);
				acc_view.setTextSize(20);
				acc_view.setTextColor(0xFFFF0033);	
			}
			// Non-short-circuit & gives the same result as && for booleans. On failure the task is
			// not posted again until the second test passes.
			if (mAccResult & mag_result) {
				destroy(1);
			} else {
				mTestAgain.setText(getString(R.string.testagain).toString());
			}
		}
	};

	/**
	 * Call this method to set the result.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handler.removeCallbacks(task);
			destroy(1);
		}
	};
	/**
	 * Call this method to set the result.
	 */
	View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handler.removeCallbacks(task);
			destroy(-1);
		}
	};

	/**
	 * Removes any pending task first so that it cannot call destroy again after finishing.
	 */
	private void destroy(int resultCode) {
		handler.removeCallbacks(task);
		Intent mIntent = new Intent();
		setResult(resultCode, mIntent);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "this is onCreate");
		super.onCreate(savedInstanceState);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		mag_result = false;
		mAccResult = false;
		bValueChange = false;
		setContentView(R.layout.acc_and_mag);
		acc_view = ((TextView) findViewById(R.id.acce_textview));
		mag_view = ((TextView) findViewById(R.id.mag_textview));
		mTestAgain = (TextView) findViewById(R.id.testagain);
		mTestAgain.setTextSize(20);
		
		TextView mAccAtt = (TextView) findViewById(R.id.attention);
		mAccAtt.setTextSize(20);
		mAccAtt.setTextColor(0xFF00FF66);
		
		mOutlayout = (LinearLayout) findViewById(R.id.out_layer);
		
		mag_view.setText(getString(R.string.magnetic_test).toString() + ":");
		acc_view.setText(getString(R.string.accelerator_test).toString() + ":");
		acc_view.setTextSize(20);
		acc_view.setTextColor(0xFF00FF66);
				
		mTestAgain.setText("");
		local_ok_button = (Button) findViewById(R.id.ok_button);
		local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		local_ok_button.setEnabled(false);
		// check magnetic and acceleration sensors after 3 seconds.
		handler.postDelayed(task, 3000);	
		
	}

	public void onSensorChanged(int sensor, float[] values) {
		synchronized (this) {
			// Because every later event returns here, the pass block below runs at most once.
			if (mag_result && mAccResult) {
				// both tests passed; ignore further sensor events.
				return;
			}
			// accelerometer
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				
				mAccResult = true;
				
				if(mag_result){
					// Replaces the pending task with one due in 2 seconds. Both flags will then be
					// true, so it finishes with result 1.
					handler.removeCallbacks(task);
					local_ok_button.setEnabled(true);
					local_error_button.setEnabled(false);
					mOutlayout.setBackgroundColor(0xFF0000FF);
					handler.postDelayed(task, 2000);
					mTestAgain.setText("");
				}
				acc_view.setText(getString(R.string.accelerator_test)
						.toString()
						+ "---" + getString(R.string.ok).toString());
				acc_view.setTextSize(20);
				acc_view.setTextColor(0xFF00FF66);					

			}
			
			if (sensor == SensorManager.SENSOR_MAGNETIC_FIELD) {
				if (!bValueChange) {
					// First magnetic event: stores the baseline, keeps OK disabled and the error
					// button enabled. Only values[0..2] are read.
					temp_value = new float[values.length];
					local_ok_button.setEnabled(false);
					local_error_button.setEnabled(true);
					temp_value[0] = values[0];
					temp_value[1] = values[1];
					temp_value[2] = values[2];
					bValueChange = true;
				} else if (temp_value[0] != values[0]
						|| temp_value[1] != values[1]
						|| temp_value[2] != values[2]) {
					// Same pass block as in the accelerometer branch, taken when the magnetic test
					// passes second.
					if (mAccResult) {
						handler.removeCallbacks(task);
						local_ok_button.setEnabled(true);
						local_error_button.setEnabled(false);
						mOutlayout.setBackgroundColor(0xFF0000FF);
						handler.postDelayed(task, 2000);
						mTestAgain.setText("");							
					}
					mag_result = true;
					mag_view.setTextColor(0xFF00FF66);	
					mag_view.setText(getString(R.string.magnetic_test).toString()
							+ "---" + getString(R.string.ok).toString());					
				}
			}
		}
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
		// not used
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "this is onResume");
		// register this class as a listener for the magnetic field,
		// accelerometer and orientation sensors
		sm.registerListener(this, SensorManager.SENSOR_MAGNETIC_FIELD
				| SensorManager.SENSOR_ACCELEROMETER
				| SensorManager.SENSOR_ORIENTATION,
				SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	/**
	 * Unregistering in onStop rather than onPause keeps events arriving while the activity is
	 * paused but still visible.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "this is onStop");
		sm.unregisterListener(this);
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		boolean bDispatch = true;

		// Home on key-up finishes with result 2. The listed keys are swallowed by returning true,
		// and the rest get default handling.
		switch (keyEvent.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
				Log.d(TAG, "destroy 2");
				destroy(2);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			break;
		default:
			bDispatch = super.dispatchKeyEvent(keyEvent);
			break;
		}
		return bDispatch;
	}

}
