/*
 * Checks the proximity sensor. The activity listens to it between onResume and onStop. Each
 * reading is shown as text and colors the layout black when it equals 1.0 and blue otherwise. The
 * OK button stays disabled until two consecutive readings differ; the buttons and the Home key
 * finish with a result code.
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

public class Proximity extends Activity implements SensorEventListener {
    private final String TAG = "Midtest-proximity";
    private TextView prox = null;
    Button okButton;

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
     * setResult receives 1 for pass, -1 for fail and 2 for Home, then the activity finishes.
     */
    private void destroy(int res) {
        
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    private float proximity_value = 0;
    private SensorManager sm = null;
    private Sensor proxSensor;

    private LinearLayout outlayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        setContentView(R.layout.flash);
        prox = (TextView) findViewById(R.id.info);
        String proximity_sensor_test = getString(R.string.proximity_sensor_test).toString();
        prox.setText(proximity_sensor_test + ":");
        okButton = (Button) findViewById(R.id.ok_button);
        Button errorButton = (Button) findViewById(R.id.error_button);
        outlayout = (LinearLayout) findViewById(R.id.out_layout);

        okButton.setOnClickListener(listener);
        errorButton.setOnClickListener(listener2);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // -1 marks that no reading has arrived yet, so the first event can never enable the OK
        // button.
        mPreProxVal = -1.0f;
        okButton.setEnabled(false);

    }

    public void onSensorChanged(SensorEvent event) {
        // The text, flag and background are updated under the activity's lock.
        synchronized (this) {
            int type = event.sensor.getType();
            Log.d(TAG, "onSensorChanged: " + type + " distance/light: " + event.values[0]);
            if (type == Sensor.TYPE_PROXIMITY) {

                prox.setText(getString(R.string.proximity_sensor_test).toString() + ": " + (event.values[0]));
                // For example, 5.0 followed by 0.0 enables OK, while two readings of 5.0 do not.
                if (mPreProxVal != -1.0f && mPreProxVal != event.values[0]) {
                    okButton.setEnabled(true);
                }
                mPreProxVal = event.values[0];
                // Only an exact 1.0 turns the layout black; readings such as 0.0 or 5.0 turn it
                // blue.
                if (event.values[0] == 1.0f)
                    outlayout.setBackgroundColor(Color.BLACK);
                else
                    outlayout.setBackgroundColor(Color.BLUE);
                Log.d("Midtest-light proximity:", "SENSOR_PROXIMITY");
            }
        }
    }

    private float mPreProxVal;

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("Midtest--light proximity", "onAccuracyChanged: " + "sensor: " + sensor.getType() + ", accuracy: " + accuracy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Midtest-light proximity:", "this is onResume");
        // Registration here is balanced by unregisterListener in onStop, so readings arrive only
        // while the activity is between those callbacks.
        sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onStop() {
        Log.d("Midtest-light proximity:", "this is onStop");
        sm.unregisterListener(this);
        super.onStop();
    }
    
    // Home ends the test with result 2; the listed hardware keys are consumed.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
         switch ( event.getKeyCode() ) {
            case KeyEvent.KEYCODE_HOME:
                if ( event.getAction() == KeyEvent.ACTION_UP ) {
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
                break;
            default:
                return super.dispatchKeyEvent( event );
        }
        return true;
    }
}
