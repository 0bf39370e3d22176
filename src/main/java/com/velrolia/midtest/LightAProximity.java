/*
 * Runs a manual light and proximity sensor test that prints live readings and unlocks the OK
 * button only after both sensors have reported a value different from their previous report.
 * onResume registers this activity for both sensors, and onStop or destroy unregisters it.
 * onSensorChanged updates the shared flags mLightResult and mProxResult while holding a lock on
 * the activity. The outcome goes back through setResult: 1 for OK, -1 for the error button and 2
 * for the Home key, while most other hardware keys are swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LightAProximity extends Activity implements SensorEventListener{
	private final String TAG = "Midtest-LightAproximity"; 
	/**
	 * Last reading seen per sensor; -1 means none has arrived yet, so the first event only stores
	 * a baseline.
	 */
	private float mPreLightVal;
	private float mPreProxVal;
	private Sensor mSensor;
	private TextView light = null;	
	private TextView prox = null;
	private Sensor lightSensor;
	private Sensor proxSensor;
	private LinearLayout outlayout;
	/**
	 * Set once a change is observed and not cleared while the screen is open.
	 */
	private boolean mLightResult = false;
	private boolean mProxResult = false;
	private float light_value = 0f;
	private float proximity_value = 0; 
	private String str1;
	private String str2;
	private String str3,str4,str5;
	Button local_ok_button;
	private SensorManager sm = null;
	/**
	 * Stops sensor callbacks, records res as the result for the launching activity and closes the
	 * screen.
	 */
	private void destroy(int res){
		sm.unregisterListener(this);
		Intent mIntent = new Intent();
		setResult(res,mIntent);        
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);		 
		proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	
		mLightResult = false;
		mProxResult = false;
		setContentView(R.layout.light_and_proximity);
		light = (TextView) findViewById(R.id.light_result);
	    prox = (TextView) findViewById(R.id.proximity_result);	    
	    local_ok_button = (Button)findViewById(R.id.ok_button);        
        Button local_error_button = (Button)findViewById(R.id.error_button);
        outlayout = (LinearLayout)findViewById(R.id.out_layout);    
        
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        sm = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        mPreLightVal = -1.0f;
        mPreProxVal = -1.0f;
        // OK starts disabled; onSensorChanged enables it once both change flags are set.
        local_ok_button.setEnabled(false);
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
    
   
	public void onSensorChanged(SensorEvent event) {
		// Both flags are read and written here, and the lock keeps each check-then-enable step
		// seeing a consistent pair.
		synchronized (this) {
			final int type = event.sensor.getType();
			Log.d(TAG, "onSensorChanged: " + type + "distance/light: " + event.values[0]);
			
			if (type == Sensor.TYPE_LIGHT) {
				light.setText(": " + event.values[0] + " lux");
				// OK is enabled once both sensors have reported a change
				if (mPreLightVal != -1 && mPreLightVal != event.values[0]) {
					// Example: readings of 120, 120 and 135 lux. The first sets the baseline, the
					// second matches it, and the third sets mLightResult.
					mLightResult = true;
					
					// Whichever sensor changes second is the one that enables OK.
					if(mProxResult == true){
						local_ok_button.setEnabled(true);
					}
				
				}
				mPreLightVal = event.values[0];
				Log.d(TAG,"SENSOR_LIGHT");
			}
			if (type == Sensor.TYPE_PROXIMITY) {
				prox.setText( ": " + event.values[0]);
				if (mPreProxVal != -1 && mPreProxVal != event.values[0]) {
					mProxResult = true;
					if(mLightResult ==true) {
						local_ok_button.setEnabled(true);
					}
				}
				mPreProxVal = event.values[0];
				// A reading of exactly 1 turns the background black and anything else turns it
				// blue, giving a visible cue as the value toggles.
				if (event.values[0] == 1) {
					outlayout.setBackgroundColor(Color.BLACK);
	
				} else {
					outlayout.setBackgroundColor(Color.BLUE);
				}
				Log.d(TAG,"SENSOR_PROXIMITY");
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "onAccuracyChanged: " + "sensor: " + sensor.getType() + ", accuracy: " + accuracy);
	}
    protected void onResume() {
		super.onResume();
		Log.d(TAG,"this is onResume");
		// The light sensor is sampled with a 1,000,000 microsecond period (one second); proximity
		// uses the normal delay.
		sm.registerListener(this,lightSensor,1000000);
		sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
    
    protected void onStop() {
    	Log.d("Midtest-light proximity:","this is onStop");
    	// Pairs with onResume; no readings arrive until the screen resumes.
    	sm.unregisterListener(this);
    	super.onStop();
    }
	public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            	// Both the down and up Home events are consumed, but only the up event ends the
            	// test with result 2.
            	if(event.getAction() == KeyEvent.ACTION_UP){
            		destroy(2);
            	}
            	return true;

            // These keys are consumed and ignored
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
            	return true;
        }

        // Keys not listed fall through to normal dispatch.
        return super.dispatchKeyEvent(event);
    }
}
