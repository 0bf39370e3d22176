/*
 * Runs a factory check of the light and proximity sensors in stages. The calibrate button toggles
 * a system property, then polls /data/sensors for a "pass" or "fail" line; a pass enables the
 * black-card button, which runs the same polling with its own property. Only a black-card pass
 * sets the enabled flag, and after that sensor events are processed. The OK button becomes usable
 * once both sensors have reported a value that differs from their previous one. The activity
 * returns result 1 for OK, -1 for error and 2 for Home, and cancels any pending polls before
 * finishing.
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
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LightAProximity_jz extends Activity implements SensorEventListener{
    private final String TAG = "Midtest-LightAproximity";
    private TextView light = null;
    private TextView prox = null;
    private TextView adjust_text = null;;
    private TextView black_text = null;;
    private Button adjust_button;
    private Button adjust_black_button;

    private LinearLayout outlayout;
    private boolean mLightResult = false;
    private boolean mProxResult = false;
    /**
     * Gate for onSensorChanged: set only when black-card calibration passes and never cleared.
     */
    boolean enabled;
    private float light_value = 0.0f;
    private float proximity_value = 0.0f;
    private SensorManager sm = null;
    Button local_ok_button;
    /**
     * Set when a poll reads pass or fail so the runnable stops polling; the runnable's final step
     * resets it so a later click can poll again.
     */
    private boolean testover = false;
    private boolean testover2 = false;
    private Sensor lightSensor;
    private Sensor proxSensor;
    /**
     * -1 marks "no reading yet", so the first event of each sensor only records a baseline.
     */
    private float mPreLightVal;
    private float mPreProxVal;
    private Handler mHandler = new Handler();
    private int mPollCount = 0;
    private int mPollCount2 = 0;
    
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

	/**
	 * Pending poll runnables are removed first so they cannot touch views after the activity
	 * finishes.
	 */
	private void destroy(int res){
		mHandler.removeCallbacks(mStartTask);
		mHandler.removeCallbacks(mStartTask2);
		Intent mIntent = new Intent();
        setResult(res,mIntent);
    	finish();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(sm == null){
        	sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		 	lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);       
			  proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        mLightResult = false;
        mProxResult = false;
        setContentView(R.layout.light_and_proximity_jz);
        light = (TextView) findViewById(R.id.light_result);
        prox = (TextView) findViewById(R.id.proximity_result);
        adjust_text = (TextView) findViewById(R.id.adjust_start_result);
        black_text = (TextView) findViewById(R.id.adjust_blackcard_result);
        local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button)findViewById(R.id.error_button);
        outlayout = (LinearLayout) findViewById(R.id.out_layout);
        
        
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

        adjust_button = (Button) findViewById(R.id.adjust_start);
        adjust_black_button = (Button) findViewById(R.id.adjust_blackcard);
        adjust_button.setOnClickListener(listener3);
        adjust_black_button.setOnClickListener(listener4);
        // Initial stage order: calibration first, black card once calibration passes, OK once both
        // sensors have changed.
        adjust_button.setEnabled(true);
        adjust_black_button.setEnabled(false);
        mPreLightVal = -1;
        mPreProxVal = -1;
		local_ok_button.setEnabled(false);
    }

    private void unregisterP() {
		if (sm != null )
			sm.unregisterListener(this);
    }
    
    View.OnClickListener listener3 = new View.OnClickListener() {
		
		public void onClick(View v) {

			// Sensor events stop during calibration; the runnable's final step re-registers them
			// through registerPL.
			unregisterP();
			// The property is set to 1 and straight back to 0, so it ends at 0 after each click.
			SystemProperties.set("sys.debug.psensor_test", "1");
		 	SystemProperties.set("sys.debug.psensor_test", "0");
		 	if(!testover){
		 		// Removing a pending poll and resetting the count keeps repeated clicks from
		 		// stacking several poll loops.
		 		mHandler.removeCallbacks(mStartTask);
		 		mPollCount = 0;
				mHandler.postDelayed(mStartTask, 500);
		 	}
			
		}
	};
	
	View.OnClickListener listener4 = new View.OnClickListener() {
		
		public void onClick(View v) {
			unregisterP();
			SystemProperties.set("sys.debug.blackcard_test", "1");
			SystemProperties.set("sys.debug.blackcard_test", "0");
			if(!testover){
				mHandler.removeCallbacks(mStartTask2);
				mPollCount2 = 0;
				mHandler.postDelayed(mStartTask2, 500);
			}
			
		}
	};
    
    private Runnable mStartTask = new Runnable() {
		
		public void run() {
			// A loop polls once about 500 ms after the click, then every 200 ms for up to 20
			// polls: the 20th runs at about 4300 ms and the final step at about 4500 ms, unless a
			// pass or fail ends it sooner.
			if(mPollCount<20 && !testover){
				Log.d("jsmith", "mstartTask");
			 	testStart();
			 	mPollCount++;
        		mHandler.postDelayed(this, 200);
        		return;
			}
			mPollCount = 0;
			
			// Shows the last light value seen before listeners were unregistered, or -1 if none
			// arrived.
			adjust_text.setText("Value:"+mPreLightVal);
		    registerPL();
		    testover = false;
		    // Deleting the result file keeps the next calibration from reading a stale pass or
		    // fail.
		    File file = new File("/data/sensors");
    		if(file.exists()){
    			file.delete();
    		}
		}
	};
	
	private Runnable mStartTask2 = new Runnable() {
		
		public void run() {
			if(mPollCount2<20 && !testover2){
				Log.d("jsmith", "mstartTask");
			 	testStart2();
			 	mPollCount2++;
        		mHandler.postDelayed(this, 200);
        		return;
			}
			mPollCount2 = 0;
			registerPL();
			testover2 = false;
			File file = new File("/data/sensors");
    		if(file.exists()){
    			file.delete();
    		}
		}
	};
    
    /**
     * Only the first line is checked, and "pass" is tested before "fail", so a line containing
     * both counts as a pass. A missing file throws FileNotFoundException, which is caught; the
     * flags stay unchanged and polling continues.
     */
    private void testStart(){
		Log.d("jsmith", "run!!!!!!!!!");
    	BufferedReader reader = null;
			    try {
					reader = new BufferedReader(new FileReader("/data/sensors"),
							256);
					try {
						String tpversion = reader.readLine();
						if (tpversion != null) {
							if (tpversion.contains("pass")) {
								testover = true;
								Toast.makeText(this, getString(R.string.adjust_ok), Toast.LENGTH_SHORT).show();
								adjust_black_button.setEnabled(true);
							} else if (tpversion.contains("fail")) {
								testover = true;
								Toast.makeText(this, getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

	
    }

    /**
     * Same as testStart, except that a pass also sets enabled, which is the only place sensor
     * handling is switched on.
     */
    private void testStart2(){
		Log.d("jsmith", "run!!!!!!!!!");
    	BufferedReader reader = null;
			    try {
					reader = new BufferedReader(new FileReader("/data/sensors"),
							256);
					try {
						String tpversion = reader.readLine();
						if (tpversion != null) {
							if (tpversion.contains("pass")) {
								testover2 = true;
								enabled = true;
								black_text.setText(getString(R.string.adjust_blackcard_ok));
								Toast.makeText(this, getString(R.string.adjust_blackcard_ok), Toast.LENGTH_SHORT)
								.show();
							} else if (tpversion.contains("fail")) {
								testover2 = true;
								black_text.setText(R.string.adjust_blackcard_fail);
								Toast.makeText(this, getString(R.string.adjust_blackcard_fail), Toast.LENGTH_SHORT)
								.show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

	
    }
	
    private void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}
    
    public void onSensorChanged(SensorEvent event){
		if(!enabled) return;
    	synchronized (this) {
    		int type = event.sensor.getType();
	    	Log.d(TAG, "onSensorChanged: " + type + "" +
	    	"distance/light: " + event.values[0]);
	    	
	    	if(type == Sensor.TYPE_LIGHT){                                   
				light.setText(": " + event.values[0] + " lux" );
				// A change is a reading that differs from a real previous one. For example 10 lux
				// then 12 lux sets mLightResult, while a steady 10 lux never does.
				if(mPreLightVal != -1 && mPreLightVal != event.values[0]){
					mLightResult = true;
					// Whichever sensor changes second enables the OK button; enabled is re-checked
					// even though the early return already needs it.
					if(mProxResult && enabled){
						local_ok_button.setEnabled(true);
					}
				}
				mPreLightVal = event.values[0];
				Log.d(TAG, "SENSOR_LIGHT");
			} 
	    	
	    	if(type == Sensor.TYPE_PROXIMITY){
	    		prox.setText(": " + event.values[0]);
	    		if(mPreProxVal != -1 && mPreProxVal != event.values[0]){
					mProxResult = true;
					if(mLightResult && enabled){
						local_ok_button.setEnabled(true);
					}
				}
				mPreProxVal = event.values[0];
	    		// A proximity reading of exactly 0 turns the background blue; any other value
	    		// turns it black.
	    		if(event.values[0] == 0){
			        outlayout.setBackgroundColor(Color.BLUE);
			     }else{
			        outlayout.setBackgroundColor(Color.BLACK);
			     } 
				Log.d(TAG, "SENSOR_PROXIMITY");
			} 
    	}
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	  Log.d(TAG, "onAccuracyChanged: " + "sensor: " + sensor.getType() + ", accuracy: " +accuracy);
		  
    }
    
    private void registerPL(){
    	sm.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST); 
		sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST); 
    }
    
    /**
     * Registers both sensors at the fastest rate; onStop removes them again.
     */
    protected void onResume(){
 		super.onResume();
 		Log.d(TAG, "this is onResume");
	 	sm.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
		sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST);                   
    }
  
    @Override
    protected void onStop(){
    	Log.d(TAG, "this is onStop");
    	if (sm != null )           
                 sm.unregisterListener(this);
    	 super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	 final int action = event.getAction();
         final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
            // Home finishes with result 2 only on key release, so the press and release pair
            // closes the screen once; Back is consumed without closing it.
            case KeyEvent.KEYCODE_HOME:
          	  if (action == KeyEvent.ACTION_UP)
            		  destroy(2);
            	  return true;
            case KeyEvent.KEYCODE_BACK:
           	  return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
