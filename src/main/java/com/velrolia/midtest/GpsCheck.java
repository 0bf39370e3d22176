/*
 * Shows a stored GPS test verdict and hands it back to the caller. Each time the activity starts,
 * it reads the first line of a result file in the app's data directory. It classifies that line as
 * pass, fail or no data, shows the verdict, and 2 s later finishes with result 1, -1 or
 * RESULT_CANCELED. All the listed hardware keys, Home and Back included, are swallowed, so the
 * delayed task is the only way the screen closes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class GpsCheck extends Activity {
    private static final String TAG = "Midtest-Gpscheck";
    private final String mGpsTestResultFile = "/data/data/com.velrolia.midtest/gpsresult";
    private TextView mGpsCheck;
    /**
     * 1 for pass, -1 for fail, RESULT_CANCELED (0) for a missing, unreadable or unrecognised
     * result.
     */
    private int mTestResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpscheck);
        mGpsCheck = (TextView)findViewById(R.id.info);
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
        // A missing file is treated as no test data rather than as a failure.
        File file = new File(mGpsTestResultFile);
        if(file.exists())
        {
            BufferedReader br=null;
            String TestInfo = null;
            try
            {
                br = new BufferedReader(new FileReader(mGpsTestResultFile));
                // Only the first line is used; any further lines are ignored.
                TestInfo = br.readLine();
                if(TestInfo!=null)
                    Log.d(TAG,  "robin:"+TestInfo);
                br.close();
                Log.d(TAG,  "[Robin] get testinfo:" + TestInfo);

                // Example: "GPS:PASS" passes; "GPS:FAIL" fails because it contains "GPS" but not
                // "GPS:PASS"; "GPS" alone is only 3 characters long and counts as no data. An
                // empty file gives a null line, so length() throws, and the catch below reports no
                // data.
                if(TestInfo.length()>3 && TestInfo.indexOf("GPS") != -1)
                {
                    // result = PASS
                    if(TestInfo.indexOf("GPS:PASS") != -1)
                    {
                        Log.d(TAG, "[Robin] GPS:PASS");
                        mGpsCheck .setText(getString(R.string.Gpstestcheck).toString() +
                                ":" + getString(R.string.pass).toString());
                        mTestResult=1;
                    }
                    // result = "Fail"
                    else
                    {
                        Log.d(TAG, "[Robin] GPS:FAIL");
                        mGpsCheck .setText(getString(R.string.Gpstestcheck).toString() +
                                ":" + getString(R.string.Fail).toString());
                        mTestResult=-1;
                    }
                }
                // result = 'No test data'
                else
                {
                    Log.d(TAG, "[Robin] GPS:NULL");
                    mGpsCheck .setText(getString(R.string.Gpstestcheck).toString() +
                            ":" + getString(R.string.notestdata).toString());
                    mTestResult=Activity.RESULT_CANCELED;
                }
            }
            catch(Exception e1)
            {
                // Any read error, or the null line of an empty file, ends up here and is reported
                // as no data.
                Log.d(TAG, "[Robin] GPS:buffer reader error");
                mGpsCheck .setText(getString(R.string.Gpstestcheck).toString() +
                        ":" + getString(R.string.notestdata).toString());
                mTestResult=Activity.RESULT_CANCELED;
                Log.e(TAG, e1.toString());
            }
        }
        else
        {
            Log.d(TAG, "[Robin] GPS:NULL");
            mTestResult=Activity.RESULT_CANCELED;
            mGpsCheck.setText(getString(R.string.Gpstestcheck).toString() + ":" +
                    getString(R.string.notestdata).toString());
        }
        // Posted after every branch has set mTestResult, so the delayed finish always returns the
        // verdict that was shown.
        timeout_handler.postDelayed(task, 2000);

    }
    private Handler timeout_handler = new Handler();
    private Runnable task = new Runnable() {
        public void run() {
            Intent mIntent = new Intent();
            // The result code is set just before finish so the caller receives it.
            GpsCheck.this.setResult(mTestResult , mIntent);
            GpsCheck.this.finish();
        }
    };
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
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
}
