/*
 * Runs an accelerometer and magnetic check whose tilt limits scale with the measured acceleration
 * magnitude. X and Y are tested independently, so one event can set two bits, and arrow images are
 * only ever made visible, never hidden. OK is enabled once any accelerometer bit is set and the
 * magnetic reading has changed from its first value. A task posted in onCreate marks the magnetic
 * test as an error after 3 seconds if no change was seen. A near-flat Z reading that changes
 * between events recolors the outer layout background.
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
import android.widget.LinearLayout;
import android.widget.TextView;

public class AcceAMag1 extends Activity implements SensorListener {

	private final String TAG = "AcceAMag1";
	private TextView acc_view = null;
	private TextView mag_view = null;
	private TextView mAttention = null;
	private ImageView up_png, down_png, left_png, right_png, center_png;
	private LinearLayout outlayout;
	private boolean mag_result = false;
	/**
	 * Static, so it is shared by every instance of this class; onCreate resets it so the next
	 * magnetic event becomes the baseline.
	 */
	private static boolean bValueChange = false;
	/**
	 * Baseline from the first magnetic event; it is null until then.
	 */
	private float[] temp_value = null;
	/**
	 * Last |z| recorded while the device lay near flat. Zero means nothing has been recorded yet,
	 * and onCreate resets it.
	 */
	private float temp;
	private String str1, str2, str3, str4, str5;

	// let sensor higher mean pass.
	private final double sensor_sensity = 2.0;
	private final double sensor_sensity_negavite = -2.0;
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
			// Runs 3000 ms after onCreate. A later magnetic change still overwrites this error
			// text, because mTestOver is not read elsewhere.
			if (!mag_result) {
				Log.d("Midtest--Acc Aan Mag:", "run()");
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
	 * Sets the result code with an empty Intent and finishes; the posted task is not removed here.
	 */
	private void destroy(int resultCode) {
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

		setContentView(R.layout.acc_and_mag1);
		acc_view = ((TextView) findViewById(R.id.acce_textview));
		mag_view = ((TextView) findViewById(R.id.mag_textview));
		mAttention = (TextView) findViewById(R.id.attention);

		up_png = (ImageView) findViewById(R.id.up);
		down_png = (ImageView) findViewById(R.id.down);
		left_png = (ImageView) findViewById(R.id.left);
		right_png = (ImageView) findViewById(R.id.right);
		center_png = (ImageView) findViewById(R.id.center);
		outlayout = (LinearLayout) findViewById(R.id.out_layer);

		mTestOver = false;
		temp = 0;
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

	/**
	 * Euclidean length of the three components. The squares are summed in float and then widened
	 * for Math.sqrt. For (3, 0, 9.3) the result is about 9.77.
	 */
	private float vectorMagnitude(float gx, float gy, float gz) {
		return (float) Math.sqrt((double) (gx * gx + gy * gy + gz * gz));
	}

	public void onSensorChanged(int sensor, float[] values) {
		synchronized (this) {
			// accelerometer
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				

				// 1G = 9.8m/s2
				float mGravity = vectorMagnitude(values[0], values[1],
						values[2]);
				float delta = mGravity - SensorManager.GRAVITY_EARTH;

				// delta = absolute value
				delta = Math.abs(delta);
				// 20%
				if (values[1] > (mGravity * 0.2)) {// Y down
					// Y passes beyond 20% of the magnitude in either direction. With (3, 0, 9.3)
					// the limit is about 1.95, so y = 0 sets no Y bit.
					down_png.setVisibility(View.VISIBLE);

					mAccResult = mAccResult | (1 << 1);
				} else if (values[1] < -1.0f * mGravity * 0.2) {// Y up
					up_png.setVisibility(View.VISIBLE);
					
					mAccResult = mAccResult | (1 << 2);
				}
				// X
				if (values[0] > (mGravity * 0.2)) {// X down
					// Tested apart from Y. With (3, 0, 9.3), x = 3 exceeds 1.95, so bit 3 is set
					// and the left image is shown in the same event.
					left_png.setVisibility(View.VISIBLE);					
					mAccResult = mAccResult | (1 << 3);
				} else if (values[0] < -1.0f * mGravity * 0.2) {// X up
					right_png.setVisibility(View.VISIBLE);					
					mAccResult = mAccResult | (1 << 4);
				}
				// Z
				if (values[2] > (mGravity * 0.8)
						|| values[2] < -1.0f * mGravity * 0.8) {// Z
					// Z must exceed 80% of the magnitude, about 7.82 for (3, 0, 9.3), so a device
					// lying nearly flat sets bit 0.
					center_png.setVisibility(View.VISIBLE);				
					mAccResult = mAccResult | (1 << 0);

					float zg = Math.abs(values[2]);
					float xg = Math.abs(values[0]);
					float yg = Math.abs(values[1]);

					// Only |z| between 8 and 11.6 with |x| and |y| below 1.8 updates temp; the (3,
					// 0, 9.3) example fails on |x|. The first qualifying reading is only recorded.
					// The background changes when a later one differs from it.
					if (zg < 11.6 && zg > 8 && xg < 1.8 && yg < 1.8) {
						if (temp != 0 && temp != zg) {
							outlayout.setBackgroundColor(0xffff00ff);
						}
						temp = zg;
					}

				}
				// Any single direction bit is enough here; mAccPass is not consulted.
				if (mAccResult > 0 && mag_result) {
					local_ok_button.setEnabled(true);
				}

			}

			if (sensor == SensorManager.SENSOR_MAGNETIC_FIELD) {
				// First magnetic event: stores values[0..2] and keeps OK disabled, so each event
				// must carry at least three entries.
				if (!bValueChange) {
					temp_value = new float[values.length];
					local_ok_button.setEnabled(false);
					temp_value[0] = values[0];
					temp_value[1] = values[1];
					temp_value[2] = values[2];
					bValueChange = true;
				} else if (temp_value[0] != values[0]
						|| temp_value[1] != values[1]
						|| temp_value[2] != values[2]) {
					// Same check from the magnetic side, so whichever test passes last enables OK.
					if (mAccResult > 0)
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

		// Home on key-up finishes with result 2. The listed keys are consumed by returning true,
		// and all other keys get default handling.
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
