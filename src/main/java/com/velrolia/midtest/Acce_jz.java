/*
 * Runs an accelerometer test screen that has a calibration step. The tilt display stays idle until
 * the adjust button sets a system property and starts mStartTask, which polls a result file
 * through testStart. A first line containing pass sets enabled, so onSensorChanged begins showing
 * readings and marking each direction tilted. Once all four directions have been seen, the ok
 * button is enabled. The ok button, the error button and HOME finish the activity with result
 * codes 1, -1 and 2 through lct_acce_destoy, which also stops polling and the sensor listener.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.RotationPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/***************************************************************************************
 * Description :test acce class.
 *
 ***************************************************************************************/

public class Acce_jz extends Activity implements SensorEventListener 
{

    private final String TAG = "Acce";
    private TextView  acc_view = null;
    private TextView  acc_x    = null;
    private TextView  acc_y    = null;
    private TextView  acc_z    = null;
    private ImageView up_png   = null;
    private ImageView down_png = null;
    private ImageView left_png = null;
    private ImageView right_png= null;
    private ImageView center_png = null;
    private Button  adjust_button = null;

    private final double sensor_sensity = 7.0;
    private final double sensor_sensity_negavite = -7.0;
	Button local_ok_button;

    SensorManager sm = null ;

    /**
     * Each flag is set once a tilt past 20% of the vector length is seen in that direction and is
     * never cleared, so the four tilts may come in any order.
     */
    private boolean mUp    = false;
    private boolean mDown  = false;
    private boolean mLeft  = false;
    private boolean mRight = false;

    private Sensor msensor;

     /**
      * testStart sets this when the result file reports pass, fail or error, which ends the reads;
      * mStartTask resets it in its final pass.
      */
     private boolean testover = false;

     /**
      * Rotation lock state read in onResume and restored in onPause.
      */
     private boolean mIsRotation = false;
     private Handler mHandler = new  Handler();
     /**
      * Number of reads done in the current poll; it is reset when polling starts and when it ends.
      */
     private int mPollCount = 0;
	/***************************************************************************************
	 * Description :onCreate
	 ***************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "this is onCreate");
		super.onCreate(savedInstanceState);
        
          sm = (SensorManager) getSystemService(SENSOR_SERVICE);
          msensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		setContentView(R.layout.accelerator_jz);
        
		acc_view = (TextView) findViewById(R.id.acce_textview);
        acc_x = (TextView) findViewById(R.id.acce_x);
        acc_y = (TextView) findViewById(R.id.acce_y);
        acc_z = (TextView) findViewById(R.id.acce_z);

        if (Build.LCT_HARDWARE_PLATFORM.equals("ct300_pcb")) {
        }
        up_png = (ImageView)findViewById(R.id.up);
        down_png = (ImageView)findViewById(R.id.down);
        left_png = (ImageView)findViewById(R.id.left);
        right_png = (ImageView)findViewById(R.id.right);
        center_png = (ImageView)findViewById(R.id.center);
        adjust_button = (Button) findViewById(R.id.adjust);
        
        local_ok_button= (Button) findViewById(R.id.ok_button);
    	Button local_error_button  = (Button) findViewById(R.id.error_button);
		
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        adjust_button.setOnClickListener(listener3);
       // The ok button stays disabled until all four tilt directions are seen after a passed
       // calibration.
       local_ok_button.setEnabled(false);
       adjust_button.setEnabled(true);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			lct_acce_destoy(1);
			return;
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			lct_acce_destoy(-1);		
			return;	
		}
	};

    View.OnClickListener listener3 = new View.OnClickListener() {
		public void onClick(View v) {
			unregisterAcce();
			// The property is set to 1 and straight back to 0; polling of the result file follows.
			SystemProperties.set("sys.debug.acc_test","1");
			SystemProperties.set("sys.debug.acc_test","0");
			// If a result was just read and mStartTask has not yet made its final pass, testover
			// is still true and polling is not restarted.
			if(testover == false) {
				// Removing any pending run first keeps a single polling chain alive when adjust is
				// pressed again.
				mHandler.removeCallbacks(mStartTask);
				mPollCount = 0;
				mHandler.postDelayed(mStartTask, 1000);

			}
			return;
		}
	};
    // polls the calibration result file, then re-registers the sensor
    private Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
			// This runs on the main thread and reposts itself between reads. It makes up to 20 reads
			// 200 ms apart, about 4 s, and stops early once testStart sets testover.
			if (mPollCount<20 && testover == false) {
				Log.d("brenn", "mstartTask");
				testStart();
				mPollCount++;
				mHandler.postDelayed(this, 200);
				return;

			}
			// Final pass after a result or after 20 reads: the listener is registered again and
			// the result file is deleted, so the next calibration does not read an old result.
			mPollCount = 0;
			testover = false;
			registerG();
			File mfile = new File("/data/sensors");
			if(mfile.exists()) {

				mfile.delete();
			}

        }
    };
	
	/**
	 * Result codes are 1 for ok, -1 for error and 2 for HOME.
	 */
	private void lct_acce_destoy(int resultCode) 
	{  	
		mHandler.removeCallbacks(mStartTask);
		unregisterAcce();

		Intent mIntent = new Intent();
		setResult(resultCode, mIntent);
		finish();
	}

    	/**
    	 * Length of the acceleration vector; at rest it is about 9.8, gravity, whatever way the
    	 * device is held.
    	 */
    	private float vectorMagnitude(float x,float y,float z)
    	{
        	return (float) Math.sqrt( (x * x) + (y * y) + (z * z)); 
    	}
       
        private void delay(int ms){
	    	try {Thread.currentThread().sleep(ms);}
	    	catch (Exception e){}       	
	    }
	    /**
	     * Stays false until a calibration result containing pass is read; until then every sensor
	     * event is ignored.
	     */
	    private boolean enabled = false;
		/* (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
		 */
		@Override
		public void onSensorChanged(SensorEvent event)
		{		
            synchronized (this)
            {
			
				 if(!enabled)
				 {
					 return;
				 }

	                float[] values = event.values;
				
					acc_x.setText(getString(R.string.acce_X).toString()+values[0]);
					acc_y.setText(getString(R.string.acce_Y).toString()+values[1]);
					// On ct300_pcb the z reading is replaced by fixed text, and the face-up or
					// face-down check below is skipped.
					if(!Build.LCT_HARDWARE_PLATFORM.equals("ct300_pcb")) {

			            			acc_z.setText(getString(R.string.acce_Z).toString()+values[2]);
			        		}        
					else
	        			                acc_z.setText(getString(R.string.acce_Z).toString()+"-4.903325");

                    // The thresholds scale with this length. For values (0, 3, 9.5) it is about
                    // 9.96: y = 3 exceeds 0.2 × 9.96 ≈ 1.99, so the down arrow is marked, and x =
                    // 0 marks neither side. z = 9.5 exceeds 0.8 × 9.96 ≈ 7.97, so the center image
                    // shows.
                    float vectorMagnitude = vectorMagnitude(values[0], values[1], values[2]);

                    if(values[1] > 0.2*vectorMagnitude)
                    {
                         down_png.setVisibility(View.VISIBLE);
						
						 mDown = true;
                    }
                    else if(values[1] < -0.2*vectorMagnitude)
                    {
                         up_png.setVisibility(View.VISIBLE);
						
						 mUp = true;
                    }

                    if(values[0] > 0.2*vectorMagnitude)
                    {
                         left_png.setVisibility(View.VISIBLE);
						
						 mLeft = true;
                    }
                    else if(values[0] < -0.2*vectorMagnitude)
                    {
                         right_png.setVisibility(View.VISIBLE);
						 mRight = true;
                    }
                    if(!Build.LCT_HARDWARE_PLATFORM.equals("ct300_pcb")) {

	                    // The center image only shows; it is not needed to enable the ok button.
	                    if(values[2] > 0.8*vectorMagnitude || values[2] < -0.8*vectorMagnitude)
	                    {
	                         center_png.setVisibility(View.VISIBLE);
	                    }
					}

		          if(mDown && mUp && mLeft && mRight && enabled)
		          	{
		            	local_ok_button.setEnabled(true);
		          	}
            }
		}
		
		/* (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
		 */
		public void onAccuracyChanged(Sensor sensor, int arg1)
		{
             
		}
	@Override
	protected void onResume() {

        super.onResume();

		    Log.d(TAG, "this is onResume");
		    // Saved before locking so onPause can restore the previous setting.
		    mIsRotation = RotationPolicy.isRotationLocked(this);
		    
		    Log.d("brenn","mIsRotation===="+mIsRotation);
		    
		    RotationPolicy.setRotationLock(this, true);
       
	        // Registered here, but events are dropped until enabled is set.
	        sm.registerListener(this, msensor, SensorManager.SENSOR_DELAY_FASTEST);
            
    }
    @Override
    protected void onPause() {

      Log.d(TAG, "this is onPause");
        if(sm !=null)
		  sm.unregisterListener(this);
		RotationPolicy.setRotationLock(this,mIsRotation);
        super.onPause();

    }

    @Override
    protected void onStop() {

        Log.d(TAG, "this is onStop");
        super.onStop();
    }

    private void registerG() {
        
    		sm.registerListener(this, msensor, SensorManager.SENSOR_DELAY_FASTEST);
   	 }

    	private void unregisterAcce() {
            
			if(sm!=null)
	    	    sm.unregisterListener(this);
    	}

	/**
	 * Reads only the first line of /data/sensors and checks it for pass, fail and error in that
	 * order, so a line containing both pass and fail counts as pass. A missing file throws
	 * FileNotFoundException, which is caught below, and the next poll tries again. A line with
	 * none of these words leaves testover false.
	 */
	private void testStart(){
        	Log.d("brenn","run!!!!!!!!!");
        	try {
			BufferedReader bre   = new BufferedReader(new FileReader("/data/sensors"),256);
			try
			{
				String tpversion = null;
				if ((tpversion = bre.readLine()) != null) {
					if(tpversion.contains("pass")) {

						// Only pass sets enabled; fail and error end polling but leave the display
						// idle.
						testover = true;
						enabled = true;
						Toast.makeText(this,getString(R.string.adjust_ok),
						                                 Toast.LENGTH_SHORT).show();
					}else if(tpversion.contains("fail")) {
						testover = true;
						Toast.makeText(this,getString(R.string.adjust_fail),
						                                 Toast.LENGTH_SHORT).show();
					}else if(tpversion.contains("error")) {
						testover = true;
						Toast.makeText(this,getString(R.string.adjust_hint),
						                                 Toast.LENGTH_SHORT).show();
					}
				}
				

		    } catch (Exception e) {
			e.printStackTrace();
		    }finally {
			
			// close can throw IOException, which the outer catch handles.
			bre.close();
		   }	
        	} catch (IOException e) {
			e.printStackTrace();
        	}

    }
	

	/**
	 * HOME finishes the activity with code 2 only on key release, so one press finishes it once;
	 * the press event is consumed too. The other listed keys are swallowed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/* swallow these keys; HOME also closes the test */

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				Log.d("Acce", "destroy 2");
				lct_acce_destoy(2);
			}
			return true;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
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
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			return true;
		}


		return super.dispatchKeyEvent(event);
	}

}
