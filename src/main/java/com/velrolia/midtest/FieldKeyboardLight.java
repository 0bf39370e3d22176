/*
 * Blinks the hardware button backlight: onCreate turns the light off and posts a Runnable that
 * flips it every 500 ms, using flag to alternate, and the Runnable posts itself again each time.
 * onDestroy removes the pending Runnable and turns the light off again. Each setButtonLight call
 * sits in its own try block, so a failure is only logged and the cycle goes on. Listed hardware
 * keys are consumed, so the exit button closes the screen.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FieldKeyboardLight extends Activity {
    static final String TAG = "Midtest";
    PowerManager mPM;
    private TextView mTextView;

    private Handler handler = new Handler();

    private Runnable task = new Runnable() {
        // flag holds the state to apply next. Starting from false in onCreate, the run at 500 ms
        // turns the light off and the run at 1000 ms turns it on, so the light stays off for the
        // first second and then changes every half second.
        public void run() {
            if (flag) {
                try {
                    mPM.setButtonLight(true);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                flag = false;
            } else {
                try {
                    mPM.setButtonLight(false);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                flag = true;
            }
            // Posting again from inside run keeps the cycle going until onDestroy removes the
            // callback; without that removal the Runnable would keep running after the activity
            // ends.
            handler.postDelayed(task, 500);// every 500ms excute a run()
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            destroy_2();

        }
    };
    private boolean flag;

    private void destroy_2() {
        finish();

    }

    @Override
    protected void onDestroy() {
        Log.d("FieldKeyboardLight", "Macle onDestroy");
        handler.removeCallbacks(task);
        try {
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fieldlight);
        mTextView = (TextView) findViewById(R.id.main_textview);
        Button local_exit_button = (Button) findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);
        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        flag = false;
        handler.postDelayed(task, 500);// 开启
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true swallows these keys, so back does not close the activity; any other key
        // falls through to the default dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
