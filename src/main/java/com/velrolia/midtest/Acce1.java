/*
 * Runs the same tilt check as Acce without the X, Y and Z readouts, registering for orientation
 * and accelerometer readings at the fastest rate. Only accelerometer readings move the four
 * direction flags; each direction seen shows its arrow, and the OK button is enabled once all four
 * are set. OK returns result 1, the error button -1 and a Home key release 2, and logging uses the
 * same tag as Acce.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Acce1 extends Activity implements SensorListener {
    private final String TAG = "Acce";
    private TextView acc_view=null;
    private final double sensor_sensity = 2.0f;
    private final double sensor_sensity_negavite = -2.0f;
    
    /**
     * Obtained in onCreate; used to register in onResume and unregister in onPause.
     */
    SensorManager sm = null;

    Button local_ok_button;
    Button local_error_button;

    /**
     * Latched flags: set once a direction is seen and never cleared while the activity lives.
     */
    private boolean mUp = false;
    private boolean mDown = false;
    private boolean mLeft = false;
    private boolean mRight = false;

    private ImageView up_png;
    private ImageView down_png;
    private ImageView left_png;
    private ImageView right_png;
    private ImageView center_png;

    
    /**
     * OK button handler, result 1.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(1);
        }
    };

    /**
     * Error button handler, result -1.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(-1);
        }
    };
  /**
   * Stores the result code with an empty Intent and finishes, handing the code to a caller started
   * for a result.
   */
  private void destroy(int result) 
  { 
     final Intent mIntent = new Intent(); 
     setResult(result, mIntent); 
     finish(); 
  } 
    public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "this is onCreate");
        super.onCreate(savedInstanceState);
        sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.accelerator);
        acc_view = (TextView)findViewById(R.id.acce_textview);

        up_png = (ImageView) findViewById(R.id.up);
        down_png = (ImageView) findViewById(R.id.down);
        left_png = (ImageView) findViewById(R.id.left);
        right_png = (ImageView) findViewById(R.id.right);
        center_png = (ImageView) findViewById(R.id.center);

        local_ok_button = (Button) findViewById(R.id.ok_button);
        local_error_button = (Button) findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // Disabled until the four latched flags are all true.
        local_ok_button.setEnabled(false);

    }
    /**
     * Euclidean length of the reading, e.g. (3, 4, 0) gives 5.
     */
    private float vectorMagnitude(float x, float y, float z) {
        return (float) Math.sqrt(x*x + y*y + z*z);
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // Locks on the activity so each reading is checked as a whole.
        synchronized (this) {
          // Orientation readings arrive here too because of the combined registration, but fail
          // this test and change nothing.
          if(sensor == SensorManager.SENSOR_ACCELEROMETER){
                float m = vectorMagnitude(values[0], values[1], values[2]);
                // An axis counts only above 20% of the length, about 11.5 degrees of tilt. Example
                // reading (0, -3, 9.3): m is about 9.77, and -3 is below -1.95, so the up arrow
                // appears and mUp latches.
                if(values[1] > m * 0.2) {
                    down_png.setVisibility(View.VISIBLE);
                    mDown = true;
                }
                else if(values[1] < -1.0f * m * 0.2) {
                    up_png.setVisibility(View.VISIBLE);
                    mUp = true;
                }
                // Positive X shows the left arrow and negative X the right; this runs
                // independently of the Y test, so one diagonal tilt can mark two directions.
                if(values[0] > m * 0.2) {
                    left_png.setVisibility(View.VISIBLE);
                    mLeft = true;
                }
                else if(values[0] < -1.0f * m * 0.2) {
                    right_png.setVisibility(View.VISIBLE);
                    mRight = true;
                }

                // The center image appears when Z carries more than 80% of the length, near level;
                // it sets no flag and does not gate the OK button.
                if(values[2] > m * 0.8 || values[2] < -1.0f * m * 0.8)
                    center_png.setVisibility(View.VISIBLE);

                if(mDown && mUp && mLeft && mRight)
                    local_ok_button.setEnabled(true);
            }
        }
    }
    
   /**
    * Required by SensorListener; accuracy changes are ignored.
    */
   public void onAccuracyChanged(int sensor, int accuracy){
    }
    


    protected void onResume(){
        super.onResume();
        Log.d(TAG, "this is onResume");
        // The sensor argument is a bit mask, so OR-ing the two constants requests both sensors;
        // SENSOR_DELAY_FASTEST asks for the highest delivery rate.
        sm.registerListener(this, SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,SensorManager.SENSOR_DELAY_FASTEST);  
     
    }
    protected void onPause() {
    Log.d(TAG, "this is onPause");
        sm.unregisterListener(this);
        super.onPause();
    }
    protected void onStop() {
     Log.d(TAG, "this is onStop");
        super.onStop();
    }

        /**
         * A Home key release finishes with result 2, and acting only on ACTION_UP stops the press
         * and release both finishing; both events are consumed. The listed keys are consumed with
         * no effect, and all others go to the default dispatch.
         */
        public boolean dispatchKeyEvent(KeyEvent event) {
        boolean	result = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
		if (event.getAction() == KeyEvent.ACTION_UP) {
		    Log.d(TAG, "destroy 2");
		    destroy(2);
		}

                break;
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
                    result = true;
                    break;
            default:
                result = super.dispatchKeyEvent(event);
			break;
	}
	return result;
     }


}
