/*
 * Activity that hands the back-camera check to an external capture activity and relays its verdict
 * as this activity's own result. Result codes 1, -1 and 2 are passed straight through; any other
 * code shows a failure text and then exits with -1 after TIME_EXIT. A system property is set to
 * "1" while the activity is open, and destroy sets it back to "0". Most hardware keys are
 * swallowed, and releasing HOME exits with 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class BackCamera extends Activity {

    private final String TAG = "Midtest-camera";

    private TextView mInfo;
    private final int CAMERA = 22002;
    /**
     * Static, so it is shared by every instance in the process. When true, the capture is skipped
     * and the activity exits with -1 after TIME_WAIT.
     */
    public static boolean mHasTested = false;
    
    private void destroy(int res) {
        // Removing the pending timeout stops timeout_exit from calling destroy again after a
        // result has already finished the activity.
        timeout_handler.removeCallbacks(timeout_exit);
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        SystemProperties.set("debug.lsc_mgr.opt123", "0");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "BackCamera onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        mInfo = (TextView) findViewById(R.id.info);
        SystemProperties.set("debug.lsc_mgr.opt123","1");

        if (mHasTested) {
            Log.d(TAG, "BackCamera ignore");
            timeout_handler.postDelayed(timeout_exit, TIME_WAIT);
            return;
        }

        // If no activity handles this action, startActivityForResult throws. The failure text is
        // then shown, and the activity exits with -1 after 2000 ms.
        try {
            Log.d(TAG, "BackCamera onCreate [1]");
            Intent intent = new Intent("android.media.action.PROJECT_MODE_CAPTURE");
            Bundle bundle = new Bundle();
            bundle.putString("camera", "back");
            intent.putExtras(bundle);
            startActivityForResult(intent, CAMERA);
        } catch (Exception e) {
            Log.e("Midtest-Camera", e.toString());
            mInfo.setText(getString(R.string.CannotfindCamera).toString());
            timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
        }
    }

    private final int TIME_EXIT = 2000;
    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");

            destroy(-1);
        }
    };
    private final int TIME_WAIT = 5000;

    /**
     * Returning true consumes the listed keys, so they cannot leave or disturb the test. HOME acts
     * only on ACTION_UP, so a single press finishes the activity once.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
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
        case KeyEvent.KEYCODE_HOME:
            if (event.getAction() == KeyEvent.ACTION_UP) {
                destroy(2);
            }
            return true;
        default:
            break;
        }
        boolean ret = super.dispatchKeyEvent(event);
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "BackCamera onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
        switch(requestCode) {
        case CAMERA: {
            // For example, a resultCode of 0 falls through to the else branch: the failure text is
            // shown, and -1 is returned 2000 ms later.
            if (resultCode == 1) {
                destroy(1);
            } else if (resultCode == -1) {
                destroy(-1);
            } else if (resultCode == 2) {
                destroy(2);
            } else {
                mInfo.setText(getString(R.string.Fail).toString());
                timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
            }
            break;
        }
        default:
            break;
        }
    }
}
