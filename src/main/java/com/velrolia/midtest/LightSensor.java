/*
 * Runs a manual ambient-light sensor test that shows each reading in lux and unlocks the OK button
 * once a value differs from the previous reading. The listener is registered in onResume at the
 * fastest rate and removed in onStop. The screen closes through destroy with result 1 for OK, -1
 * for the error button or 2 for the Home key.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LightSensor extends Activity implements SensorEventListener{
	private final String TAG = "Midtest-Light"; 
	/**
	 * Stays -1 until the first event arrives, and that event only becomes the baseline.
	 */
	private float mPreLightVal;
	private TextView light = null;
	private Sensor lightSensor;
	private boolean light_result = false;
	private float light_value = 0f;
	Button local_ok_button;
	private SensorManager sm = null;
	/**
	 * Sets res as the result and finishes; the listener itself is removed when onStop runs.
	 */
	private void destroy(int res){
		Intent mIntent = new Intent();
		setResult(res,mIntent);        
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);		 
		
		setContentView(R.layout.lightsensor);
		light = (TextView) findViewById(R.id.light_result);
		local_ok_button = (Button)findViewById(R.id.ok_button);        
        Button local_error_button = (Button)findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        mPreLightVal = -1.0f;
        // OK stays disabled until onSensorChanged sees a change.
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
		synchronized (this) {
			final int type = event.sensor.getType();
			Log.d(TAG, "onSensorChanged: " + type + "distance/light: " + event.values[0]);
			
			if (type == Sensor.TYPE_LIGHT) {
				light.setText(": " + event.values[0] + " lux");
				
				// OK is enabled once the light value has changed
				if(mPreLightVal != -1 && mPreLightVal != event.values[0])
					local_ok_button.setEnabled(true);
				// The baseline updates on every event, so only consecutive readings are compared.
				// For example, 80 then 95 lux enables OK on the second event, and OK is not
				// disabled again.
				mPreLightVal = event.values[0];
				Log.d("Midtest-light proximity:","SENSOR_LIGHT");
			}
		} 
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "onAccuracyChanged: " + "sensor: " + sensor.getType() + ", accuracy: " + accuracy);
	}
    protected void onResume() {
		super.onResume();
		Log.d(TAG,"this is onResume");
		// Sampled at the fastest rate the platform offers, unlike the one-second light period in
		// the combined light and proximity screens.
		sm.registerListener(this,lightSensor,SensorManager.SENSOR_DELAY_FASTEST);

	}
    
    protected void onStop() {
    	Log.d(TAG,"this is onStop");
    	// Counterpart to onResume; no readings arrive while the screen is stopped.
    	sm.unregisterListener(this);
    	super.onStop();
    }
	public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            	// Only the up event ends the test with result 2, though both edges are consumed.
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

        // Keys not listed use normal dispatch.
        return super.dispatchKeyEvent(event);
    }
}
