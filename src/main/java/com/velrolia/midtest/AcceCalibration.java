/*
 * An accelerometer check screen. The user first runs a calibration on a background thread. Only
 * when the stored offsets come back within 5.0 on every axis does the screen start showing live
 * readings and lighting direction arrows as the device is tilted. MyHandler brings calibration
 * results to the UI thread and sets mCalibrated and isCalied, and onSensorChanged sets mTestDataOk
 * once all four tilt directions have been seen. The OK button is enabled only when mCalibrated and
 * mTestDataOk both hold; OK, Fail and Home finish with result codes 1, -1 and 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mediatek.engineermode.sensor.SensorCalibration;

public class AcceCalibration extends Activity implements SensorListener {

    private final String TAG = "AcceCalibration";
    private TextView acc_view = null;
    private TextView acc_x = null;
    private TextView acc_y = null;
    private TextView acc_z = null;
    private final double sensor_sensity = 7.0;
    private final double sensor_sensity_negavite = -7.0;
    private ImageView up_png;
    private ImageView down_png;
    private ImageView left_png;
    private ImageView right_png;
    private ImageView center_png;
    Button local_ok_button;
    Button mCaliButton;

    SensorManager sm = null;
    /**
     * Each of the four flags is set when a tilt past 20% of the reading's magnitude is seen in
     * that direction. They are never cleared, so the directions may be covered in any order.
     */
    private boolean mUp = false;
    private boolean mDown = false;
    private boolean mLeft = false;
    private boolean mRight = false;
    /**
     * Gates onSensorChanged, which ignores readings until a calibration passes; onCreate resets it
     * to false.
     */
    private boolean isCalied = false;
    private TextView mCaliData = null;
    /**
     * Set once all four tilt flags are true; it is one of the two conditions for enabling OK.
     */
    private boolean mTestDataOk = false;
    /**
     * Starts true, but OK still can't be enabled before a passing calibration, because mTestDataOk
     * can only become true while isCalied holds.
     */
    private boolean mCalibrated = true;
    private MyHandler mHandler;

    /**
     * Created in onCreate on the UI thread, so messages posted from the calibration thread are
     * handled where views may be touched. what 0 means setCalibration returned false; what 1 means
     * it returned true and the stored data is then checked.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            boolean result = false;
            if (msg.what == 0) {
                mCaliButton.setEnabled(true);
                Toast.makeText(AcceCalibration.this, AcceCalibration.this.getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                // Index 0 matches the first argument passed to setCalibration in the click
                // handler.
                float[] raw = SensorCalibration.getCalibrationData(0);
                float[] data = raw == null ? null : raw.clone();

                Log.d(TAG, "alex handleMessage");
                mCaliButton.setEnabled(true);
                // If no data comes back, mCalibrated keeps its previous value and result stays
                // false, so the failure toast is shown.
                if (data != null) {
                    mCaliData.setText("X:" + data[0] + "   Y:" + data[1] + "   Z:" + data[2]);

                    // Example: offsets X 0.3, Y -1.2, Z 4.9 pass. A Z of 5.1 fails and clears
                    // mCalibrated, which disables OK even if the tilt test was already done.
                    if (Math.abs(data[0]) <= 5.00f && Math.abs(data[1]) <= 5.00f && Math.abs(data[2]) <= 5.00f) {
                        mCalibrated = true;
                        result = true;
                        isCalied = true;
                        acc_view.setText(R.string.accelarator_attention);
                    } else {
                        mCalibrated = false;
                    }
                }

                // Recomputed after each calibration, so a later failing calibration turns off an
                // OK button that was already enabled.
                if (mCalibrated && mTestDataOk) {
                    local_ok_button.setEnabled(true);
                } else {
                    local_ok_button.setEnabled(false);
                }

                if (result) {
                    Toast.makeText(AcceCalibration.this, AcceCalibration.this.getString(R.string.adjust_ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AcceCalibration.this, AcceCalibration.this.getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Hands res back to the starting activity and closes this one; And75UB reads 1 as pass, -1 as
     * fail and 2 as test again.
     */
    private void destroy(int res) {
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "this is onCreate");
        super.onCreate(savedInstanceState);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.accecalibration);
        acc_view = (TextView) findViewById(R.id.acce_textview);
        acc_x = (TextView) findViewById(R.id.acce_x);
        acc_y = (TextView) findViewById(R.id.acce_y);
        acc_z = (TextView) findViewById(R.id.acce_z);

        up_png = (ImageView) findViewById(R.id.up);
        down_png = (ImageView) findViewById(R.id.down);
        left_png = (ImageView) findViewById(R.id.left);
        right_png = (ImageView) findViewById(R.id.right);
        center_png = (ImageView) findViewById(R.id.center);

        local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // OK stays disabled until both the calibration and the tilt test pass.
        local_ok_button.setEnabled(false);

        mCaliData = (TextView) findViewById(R.id.calibration);
        mCaliButton = (Button) findViewById(R.id.adjust);
        mHandler = new MyHandler();

        isCalied = false;
        acc_view.setText(R.string.adjust_summary);

        mCaliButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled so a second calibration can't start while one is running; MyHandler
                // re-enables it for either outcome.
                mCaliButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The call with mode 2 runs first and its result is ignored; only the mode
                        // 0 call decides which message is sent.
                        SensorCalibration.setCalibration(0, 2);
                        boolean result = SensorCalibration.setCalibration(0, 0);
                        Log.i(TAG, "Acce SensorCalibration " + result);
                        // Posted to mHandler rather than touching views here, because this code
                        // runs off the UI thread.
                        mHandler.sendEmptyMessage(result ? 1 : 0);
                    }
                }).start();
            }
        });
    }

    /**
     * Euclidean length of the reading; for example, (0, 0, 9.8) gives 9.8.
     */
    private float vectorMagnitude(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public void onSensorChanged(int sensor, float[] values) {
        synchronized (this) {
            Log.d("Midtest--accelarator", "onSensorChanged: " + sensor + "X: " + values[0] +
                    ", Y: " + values[1] + ", Z: " + values[2]);
            Log.d("Midtest--accelarator", "onSensorChanged: " + sensor + "X: " + values[0] +
                    ", Y: " + values[1] + ", Z: " + values[2]);
            // Nothing is displayed or recorded until a calibration has passed.
            if (isCalied) {
                acc_x.setText(this.getString(R.string.acce_X).toString() + values[0]);
                acc_y.setText(this.getString(R.string.acce_Y).toString() + values[1]);
                acc_z.setText(this.getString(R.string.acce_Z).toString() + values[2]);
                if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
                    float magnitude = vectorMagnitude(values[0], values[1], values[2]);
                    Log.d("Midtest--accelarator", "magnitude: " + magnitude);
                    // Thresholds are relative to the reading's own magnitude. With magnitude 9.8,
                    // a Y above 1.96 lights the down arrow and a Y below -1.96 lights the up
                    // arrow; X works the same way for left and right.
                    if (values[1] > magnitude * 0.2) {
                        down_png.setVisibility(View.VISIBLE);
                        mDown = true;
                    } else if (values[1] < -1 * magnitude * 0.2) {
                        up_png.setVisibility(View.VISIBLE);
                        mUp = true;
                    }
                    if (values[0] > magnitude * 0.2) {
                        left_png.setVisibility(View.VISIBLE);
                        mLeft = true;
                    } else if (values[0] < -1 * magnitude * 0.2) {
                        right_png.setVisibility(View.VISIBLE);
                        mRight = true;
                    }

                    // The center image shows when Z carries over 80% of the magnitude. It does not
                    // count toward mTestDataOk.
                    if (values[2] > magnitude * 0.8 || values[2] < -1 * magnitude * 0.8) {
                        center_png.setVisibility(View.VISIBLE);
                    }

                    // Arrows stay visible once lit, because the flags are never reset.
                    if (mDown && mUp && mLeft && mRight) {
                        mTestDataOk = true;
                        if (mCalibrated) {
                            local_ok_button.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "this is onResume");
        // Registered only while the activity is resumed; onPause unregisters, so no readings
        // arrive while it is paused.
        sm.registerListener(this,
                SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_NORMAL);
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
     * Home finishes with code 2 when the key is released, and is consumed on both down and up. The
     * other listed keys are consumed and do nothing, so Back or Menu can't leave the test. Any
     * other key is dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                flag = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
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
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                flag = true;
                break;
            default:
                flag = super.dispatchKeyEvent(event);
                break;
        }
        return flag;
    }
}
