/*
 * Runs a light and proximity test whose pass condition is a proximity calibration value read from
 * a sysfs file, not live sensor changes. onCreate checks the value once and, if it fails, starts
 * moduledtask on timeout_handler, which keeps rereading it until it passes; onDestroy removes any
 * pending run. onChangedture and onChangedfalse switch both the OK button and the background
 * colour, while onSensorChanged only prints the current light and proximity readings. Results go
 * back through setResult: 1 for OK, -1 for the error button and 2 for Home.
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
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LightAProximity_89 extends Activity implements SensorEventListener{
	private final String TAG = "Midtest-LightAproximity"; 
	private float mPreLightVal;
	private float mPreProxVal;
	private Sensor mSensor;
	private TextView light = null;	
	private TextView prox = null;
	private Sensor lightSensor;
	private Sensor proxSensor;
	private LinearLayout outlayout;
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
	 * Created during construction on the main thread, so moduledtask runs on the UI thread and may
	 * touch views directly.
	 */
	private Handler timeout_handler = new Handler();
	/**
	 * Unregisters the sensors and closes with res as the result; any pending poll is cleared later
	 * by onDestroy.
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
        local_ok_button.setEnabled(false);
		// The log call and the check below each read the file, so the value is sampled twice.
		Log.d("asmith", "getsensorps(): " + getsensorps());
		if(getsensorps()==true){
			onChangedture();
		}else{
			onChangedfalse();
			// The first retry comes after 200 ms. moduledtask then retries every 500 ms until the
			// value passes or the screen is destroyed.
			timeout_handler.postDelayed( moduledtask, 200 );
		}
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
			Log.d("asmith", "onSensorChanged: " + type + "distance/light: " + event.values[0]);
			
			if (type == Sensor.TYPE_LIGHT) {
				light.setText(": " + event.values[0] + " lux");
				Log.d(TAG,"SENSOR_LIGHT");
			}
			if (type == Sensor.TYPE_PROXIMITY) {
				// Readings are only displayed here; passing depends on getsensorps, not on these
				// events.
				prox.setText( ": " + event.values[0]);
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
		// The light sensor period is one second, given in microseconds; proximity uses the normal
		// delay.
		sm.registerListener(this,lightSensor,1000000);
		sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
    
    protected void onStop() {
    	Log.d("Midtest-light proximity:","this is onStop");
    	sm.unregisterListener(this);
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// Removes a queued moduledtask so polling stops once the activity is destroyed.
    	timeout_handler.removeCallbacks(moduledtask);
    	super.onDestroy();
    }
	public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            	// Only the up event ends the test with result 2, though the down event is consumed
            	// too.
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

        return super.dispatchKeyEvent(event);
    }
	// Polls the proximity calibration value until it passes the threshold
	private Runnable moduledtask = new Runnable()
    {
        // Reschedules itself only on failure, so after the first pass polling ends and OK stays
        // enabled.
        public void run()
        {
			if (getsensorps()==true) {
				onChangedture();
			} else {
				onChangedfalse();
				timeout_handler.postDelayed( moduledtask, 500 );
			}
        }
    };

    /**
     * Reads only the first line of the file as a decimal integer; an IOException, such as a
     * missing file, yields false and the poll continues.
     */
    private boolean getsensorps(){
		boolean ps = false;
		String mdata;
		try {
			BufferedReader msensorps = new BufferedReader(new FileReader("/sys/bus/platform/drivers/als_ps/ps_cal_raw"),256);
			try{
				mdata = msensorps.readLine();
			}finally {
				msensorps.close();
			}
		}catch(IOException e){
			e.printStackTrace();
			return ps;
		}
		Log.d("asmith", "onChangedture  mdata =" + mdata);
		// The value must be strictly greater than 20000: "20001" returns true, while "20000" and
		// "15000" return false.
		if (Integer.parseInt(mdata.trim()) > 20000) {
			ps = true;
		} else {
			ps = false;
		}
		return ps;
	}

	/**
	 * Pass state: OK is enabled and the background turns blue.
	 */
	public void onChangedture() {
		Log.d("asmith", "onChangedture");
		local_ok_button.setEnabled(true);
		outlayout.setBackgroundColor(Color.BLUE);
	}

	/**
	 * Fail state: OK is disabled and the background turns black; this is also the initial look
	 * when the first check fails.
	 */
	public void onChangedfalse() {
		Log.d("asmith", "onChangedfalse");
		local_ok_button.setEnabled(false);
		outlayout.setBackgroundColor(Color.BLACK);
	}
}
