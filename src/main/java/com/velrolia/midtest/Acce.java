/*
 * Checks the accelerometer by asking the user to tilt the device each way and marking each
 * direction once seen. The legacy SensorListener is registered in onResume and removed in onPause;
 * each reading updates the X, Y and Z text and compares each axis with a share of the vector
 * length. Every direction seen shows its arrow and latches a flag, and the OK button is enabled
 * once all four flags are set. The screen returns result 1 from OK, -1 from the error button and 2
 * on a Home key release.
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

public class Acce extends Activity implements SensorListener {
    public static final int UPDATE_TIME_IN_NS = 400000000;
    private final String TAG = "Acce";
    private TextView acc_view=null;
    private TextView acc_x=null;
    private TextView acc_y=null;
    private TextView acc_z=null;
    private final double sensor_sensity = 7.0f;
    private final double sensor_sensity_negavite = -7.0f;
    
    SensorManager sm = null;

    Button local_ok_button;
    Button local_error_button;

    /**
     * These latch: once true they stay true for the life of the activity, so each direction needs
     * to be seen only once.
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
   * Sets the result code with an empty Intent before finishing, so a caller started for a result
   * receives the code in onActivityResult.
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
        acc_x = (TextView)findViewById(R.id.acce_x);
        acc_y = (TextView)findViewById(R.id.acce_y);
        acc_z = (TextView)findViewById(R.id.acce_z);

        up_png = (ImageView) findViewById(R.id.up);
        down_png = (ImageView) findViewById(R.id.down);
        left_png = (ImageView) findViewById(R.id.left);
        right_png = (ImageView) findViewById(R.id.right);
        center_png = (ImageView) findViewById(R.id.center);

        local_ok_button = (Button) findViewById(R.id.ok_button);
        local_error_button = (Button) findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // Stays disabled until all four tilt directions have been seen.
        local_ok_button.setEnabled(false);

    }
    /**
     * Euclidean length of the reading, e.g. (3, 4, 0) gives 5.
     */
    private float vectorMagnitude(float x, float y, float z) {
        return (float) Math.sqrt(x*x + y*y + z*z);
    }

    private long timestamp;

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // Locks on the activity so the checks for one reading finish before another starts.
        synchronized (this) {
            Log.d("Midtest--accelarator", "onSensorChanged: " + sensor + "X: " + values[0] + ", Y: " + values[1] + ", Z: " + values[2]);
            Log.d("Midtest--accelarator", "onSensorChanged: " + sensor + "X: " + values[0] + ", Y: " + values[1] + ", Z: " + values[2]);
            // The text is updated for every reading, before the sensor type is checked.
            acc_x.setText(getString(R.string.acce_X).toString()+ values[0]);
            acc_y.setText(getString(R.string.acce_Y).toString()+ values[1]);
            acc_z.setText(getString(R.string.acce_Z).toString()+ values[2]);
          if(sensor == SensorManager.SENSOR_ACCELEROMETER){
                float m = vectorMagnitude(values[0], values[1], values[2]);
                Log.d("Midtest--accelarator", "magnitude: " + m);
                // Thresholds are relative to the magnitude, so they measure tilt rather than
                // force: an axis must carry over 20% of the length, about 11.5 degrees of tilt.
                // Example reading (0, 3, 9.3): m is about 9.77, 0.2m is about 1.95, and 3 exceeds
                // it, so the down arrow appears.
                if(values[1] > m * 0.2) {
                    down_png.setVisibility(View.VISIBLE);
                    mDown = true;
                }
                else if(values[1] < -1.0f * m * 0.2) {
                    up_png.setVisibility(View.VISIBLE);
                    mUp = true;
                }
                // Positive X shows the left arrow and negative X the right one; both axes are
                // tested on the same reading, so one diagonal tilt can mark two directions.
                if(values[0] > m * 0.2) {
                    left_png.setVisibility(View.VISIBLE);
                    mLeft = true;
                }
                else if(values[0] < -1.0f * m * 0.2) {
                    right_png.setVisibility(View.VISIBLE);
                    mRight = true;
                }

                // The center image appears when Z carries more than 80% of the length, within
                // about 37 degrees of level; it sets no flag and does not affect the OK button.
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
        // Registered here and unregistered in onPause, so readings arrive only while the screen is
        // in front.
        sm.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,SensorManager.SENSOR_DELAY_NORMAL);  
     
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
         * A Home key release finishes with result 2; acting only on ACTION_UP keeps the press and
         * release from finishing twice, and both are consumed. The listed keys are consumed with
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
