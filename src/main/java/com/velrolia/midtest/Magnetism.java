/*
 * Runs a magnetic-field sensor check with the legacy SensorListener interface and reports the
 * outcome to the caller through the activity result. The first magnetic reading after start
 * becomes a baseline. A later reading that differs from it on all three axes marks the test as
 * passed, enables the OK button and shows the pass text. A task posted three seconds after
 * creation shows the error text if no pass has happened by then. The OK button finishes with
 * result 1, the error button with -1, and releasing Home with 2.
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

public class Magnetism extends  Activity implements SensorListener {
	private final String TAG = "Magnetism";
	private TextView mag_view = null;
	SensorManager sm = null;
	private String str1;
	private String str2;
	private String str3;
	private String str4;
	private String str5;
	private boolean mMagResult;
	private int mAccResult;
    private boolean mTestOver;
    private LinearLayout outlayout;
    Button local_ok_button;
    private static final float VALUE_MAX = 50f;
    private static final float VALUE_MIN = -50f;
    private float[] temp_value;
    private float temp;
    private static boolean bValueChange = false;
	private Handler handler = new Handler();	
	/**
	 * Clears any pending copies of itself, then shows the error text only while no pass has been
	 * recorded; once mMagResult is true, running it changes nothing on screen.
	 */
	private Runnable task = new Runnable() {
		public void run() {
			handler.removeCallbacks(task);		
			if (!mMagResult) {
				Log.d("Midtest--Acc Aan Mag:","run()");
				String str1 = getString(R.string.magnetic_test).toString();
				String str2 = getString(R.string.error).toString();
				mag_view.setText(str1 + "---" + str2);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "this is onCreate");
		super.onCreate(savedInstanceState);
		sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		mMagResult = false;
        setContentView(R.layout.flash);
		mag_view = (TextView) this.findViewById(R.id.info);
		outlayout = (LinearLayout) this.findViewById(R.id.out_layer);
		// Shows the test title followed by a colon while waiting for readings.
		String str3 = getString(R.string.magnetic_test).toString();
		mag_view.setText(str3 + ":");
		local_ok_button = (Button)findViewById(R.id.ok_button);
        Button local_error_button = (Button)findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // OK stays disabled until a qualifying reading arrives, so the only early way out is the
        // error button.
        local_ok_button.setEnabled(false);
        // Gives the user 3000 ms to produce a changing field before the error text appears.
        handler.postDelayed(task, 3000);
		// Clearing the flag makes the next magnetic event store a fresh baseline.
		bValueChange = false;
	}
	/**
	 * Sets the result code with an empty Intent and finishes; every exit path in this activity
	 * goes through here.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();			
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
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		// Locks on the activity so the baseline capture and the later comparison do not
		// interleave.
		synchronized (this) {
			if (sensor == SensorManager.SENSOR_MAGNETIC_FIELD) {// Mag
				if (!bValueChange){//first
					// Only the first three components are copied, so each event must carry at
					// least three values.
					temp_value = new float[values.length];
					local_ok_button.setEnabled(false);
					temp_value[0] = values[0];
					temp_value[1] = values[1];
					temp_value[2] = values[2];
					bValueChange = true;
				}else{
					// A pass needs every axis to differ from the baseline; for example, a baseline
					// of (10, 20, 30) and a reading of (10, 25, 35) keeps waiting because x is
					// unchanged. The baseline is never updated, so each later differing reading
					// repeats this branch.
					if (temp_value[0] != values[0] && temp_value[1] != values[1] && temp_value[2] != values[2] ){
						local_ok_button.setEnabled(true);
						mMagResult = true;
						mag_view.setText(getString(R.string.magnetic_test).toString()+ "---" + getString(R.string.ok).toString());
					    // Reposts the task; because mMagResult is already true, it will only clear
					    // callbacks.
					    handler.postDelayed(task, 2000);					
					}	
				}	
			}

		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "this is onResume");
	    // Registration happens on every resume and is undone in onPause, so readings arrive only
	    // while the activity is in the foreground.
	    sm.registerListener(this, SensorManager.SENSOR_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_FASTEST);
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
	 public boolean dispatchKeyEvent(KeyEvent event) {
		// The listed hardware keys are consumed and ignored by returning true. Home finishes the
		// test on key release only, so a single press yields one result. Every other key goes to
		// the default dispatch.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_POWER:
			break;
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;

		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.d(TAG, "destroy 2");
				destroy(2);
			}
			break;
		default:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
}
