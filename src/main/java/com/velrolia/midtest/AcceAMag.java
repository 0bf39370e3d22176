/*
 * Runs an accelerometer and magnetic sensor check on one screen. Each accelerometer event past ±7
 * on an axis shows one arrow image and sets one bit in mAccResult. The magnetic test passes once a
 * reading differs from the first one stored. The OK button is enabled only when all five bits are
 * set and the magnetic test has passed. A task posted in onCreate marks the magnetic test as an
 * error after 3 seconds if no change was seen by then. The OK button, the error button and the
 * Home key finish the activity with results 1, -1 and 2.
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
import android.widget.ImageView;
import android.widget.TextView;

public class AcceAMag extends Activity implements SensorListener {

	private final String TAG = "AcceAMag";
	private TextView acc_view = null;
	private TextView mag_view = null;
	private TextView mAttention = null;
	private ImageView up_png, down_png, left_png, right_png, center_png;
	private boolean mag_result = false;
	/**
	 * Static, so one value is shared by every instance of this class; onCreate resets it so that
	 * the next magnetic event becomes the new baseline.
	 */
	private static boolean bValueChange = false;
	/**
	 * Baseline copied from the first magnetic event. It stays null until that event arrives, and
	 * later events are compared against it.
	 */
	private float[] temp_value = null;
	private String str1, str2, str3, str4, str5;

	// let sensor higher mean pass.
	private final double sensor_sensity = 7.0;
	private final double sensor_sensity_negavite = -7.0;
	/**
	 * All five result bits set, 1+2+4+8+16 = 31, so one missing direction keeps OK disabled.
	 */
	private final int mAccPass = 31;

	// true mean this test over
	private boolean mTestOver;
	SensorManager sm = null;

	// set result value based on sensor,bit0~bit4
	// bit0=z bit1_=y_down bit2=y_up bit3=x_down bit4=x_up
	private int mAccResult;
	private Handler handler = new Handler();
	Button local_ok_button;
	
	/**
	 * Marks the magnetic test as failed if no change was seen yet.
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {
			// Runs once, 3000 ms after onCreate, unless destroy removes it first. A later magnetic
			// change can still replace this error text with the OK text, because onSensorChanged
			// does not read mTestOver.
			if (!mag_result) {
				Log.d(TAG, "run()");
				String str1 = getString(R.string.magnetic_test).toString();
				String str2 = getString(R.string.error).toString();
				mag_view.setText(str1 + "---" + str2);
				mTestOver = true;
			}

		}
	};

	/**
	 * Call this method to set the result.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	/**
	 * Call this method to set the result.
	 */
	View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};

	/**
	 * Sets the result code with an empty Intent and finishes. Removing the pending task keeps it
	 * from running once the activity is finishing.
	 */
	private void destroy(int resultCode) {
		Intent mIntent = new Intent();
		setResult(resultCode, mIntent);
		handler.removeCallbacks(task);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "this is onCreate");
		super.onCreate(savedInstanceState);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		mag_result = false;

		setContentView(R.layout.acc_and_mag);
		acc_view = ((TextView) findViewById(R.id.acce_textview));
		mag_view = ((TextView) findViewById(R.id.mag_textview));
		mAttention = (TextView) findViewById(R.id.attention);

		up_png = (ImageView) findViewById(R.id.up);
		down_png = (ImageView) findViewById(R.id.down);
		left_png = (ImageView) findViewById(R.id.left);
		right_png = (ImageView) findViewById(R.id.right);
		center_png = (ImageView) findViewById(R.id.center);

		mTestOver = false;
		String str3 = getString(R.string.magnetic_test).toString();
		mag_view.setText(str3 + ":");
		str5 = getString(R.string.accelerator_test).toString();
		acc_view.setText(str5 + ":"
				+ getString(R.string.accelarator_attention).toString());
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		mAccResult = 0;
		local_ok_button.setEnabled(false);

		handler.postDelayed(task, 3000);
		bValueChange = false;
	}

	public void onSensorChanged(int sensor, float[] values) {
		// Locks on the activity so that bit updates and button state change for one event at a
		// time.
		synchronized (this) {
			// accelerometer
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {

				// The else-if chain handles one direction per event, checking Y before X and X
				// before Z. For example, values (8, 9, 0) pass only the Y test, set bit 1
				// (mAccResult |= 2) and show just the down image.
				if (values[1] > sensor_sensity) {// Y down
					up_png.setVisibility(View.GONE);
					down_png.setVisibility(View.VISIBLE);
					left_png.setVisibility(View.GONE);
					right_png.setVisibility(View.GONE);
					center_png.setVisibility(View.GONE);

					mAccResult = mAccResult | (1 << 1);
				} else if (values[1] < sensor_sensity_negavite) {// Y up
					up_png.setVisibility(View.VISIBLE);
					down_png.setVisibility(View.GONE);
					left_png.setVisibility(View.GONE);
					right_png.setVisibility(View.GONE);
					center_png.setVisibility(View.GONE);

					mAccResult = mAccResult | (1 << 2);
				} else if (values[0] > sensor_sensity) {// X down
					up_png.setVisibility(View.GONE);
					down_png.setVisibility(View.GONE);
					left_png.setVisibility(View.VISIBLE);
					right_png.setVisibility(View.GONE);
					center_png.setVisibility(View.GONE);
					mAccResult = mAccResult | (1 << 3);
				} else if (values[0] < sensor_sensity_negavite) {// X up
					up_png.setVisibility(View.GONE);
					down_png.setVisibility(View.GONE);
					left_png.setVisibility(View.GONE);
					right_png.setVisibility(View.VISIBLE);
					center_png.setVisibility(View.GONE);
					mAccResult = mAccResult | (1 << 4);
				} else if (values[2] > sensor_sensity
						|| values[2] < sensor_sensity_negavite) {// Z
					up_png.setVisibility(View.GONE);
					down_png.setVisibility(View.GONE);
					left_png.setVisibility(View.GONE);
					right_png.setVisibility(View.GONE);
					center_png.setVisibility(View.VISIBLE);
					// Z passes in either direction, so bit 0 is set whether the screen faces up or
					// down past ±7.
					mAccResult = mAccResult | (1 << 0);
				}

				// Needs all five directions plus a passed magnetic test. The magnetic branch makes
				// the matching check from its side, so whichever test finishes last enables the
				// button.
				if (mAccResult == mAccPass && mag_result) {
					local_ok_button.setEnabled(true);
				}

			}

			if (sensor == SensorManager.SENSOR_MAGNETIC_FIELD) {
				if (!bValueChange) {
					// First magnetic event after onCreate: stores the baseline and keeps OK
					// disabled. Only values[0..2] are read, so each event must carry at least
					// three entries.
					temp_value = new float[values.length];
					local_ok_button.setEnabled(false);
					temp_value[0] = values[0];
					temp_value[1] = values[1];
					temp_value[2] = values[2];
					bValueChange = true;
				} else if (temp_value[0] != values[0]
						|| temp_value[1] != values[1]
						|| temp_value[2] != values[2]) {
					// Any exact float difference on any axis counts as a pass, however small.
					if (mAccResult == mAccPass)
						local_ok_button.setEnabled(true);
					mag_result = true;
					mag_view.setText(getString(R.string.magnetic_test)
							.toString()
							+ "---" + getString(R.string.ok).toString());
					
				}
			}
		}
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
		// not used
	}

	/**
	 * Orientation events are also requested here, but they match neither branch of
	 * onSensorChanged.
	 */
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

	@Override
	protected void onPause() {
		Log.d(TAG, "this is onPause");
		sm.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "this is onStop");
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		boolean bDispatch = true;

		// Home on key-up finishes with result 2. The listed keys return true without dispatching,
		// so Back, volume and the others do nothing here. All remaining keys get default handling.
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
