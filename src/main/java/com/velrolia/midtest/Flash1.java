/*
 * Pass/fail test screen for torch 1. onCreate switches the light on by pulsing
 * sys.debug.torch1_on. Every exit goes through destroy, which pulses sys.debug.torch1_off and then
 * returns a result code. The OK button returns 1, the error button -1 and a Home release 2; the
 * other listed hardware keys are swallowed, so they cannot dismiss the screen.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileWriter;

public class Flash1 extends Activity {

  private Camera.Parameters parameters = null;
  private static Camera camera = null;

  private Button local_ok_button;
  private Button local_error_button;
  private FileWriter mFlashLedWriter = null;
  private final String flashledfileName = "/sys/class/leds/flashlight/brightness";
  private TextView mTextView;

  View.OnClickListener listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      destroy(1);
    }
  };
  View.OnClickListener listener2 = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      destroy(-1);
    }
  };

  private void destroy(int i){
    // Writing 1 then 0 leaves the property at 0, so the next write of 1 is again a change for
    // whatever watches it.
    SystemProperties.set("sys.debug.torch1_off","1");
    SystemProperties.set("sys.debug.torch1_off","0");
    Intent mIntent = new Intent();
    setResult(i,mIntent);
    finish();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
        Log.d("[YH]","onCreate | 1");
        // Blocks the main thread for 300 ms before the activity is set up.
        Thread.sleep(300);
    } catch (Exception e) {
        e.printStackTrace();
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.flash);
    mTextView = (TextView) findViewById(R.id.info);
    mTextView.setText(getString(R.string.flash1con).toString());
    local_ok_button = (Button)findViewById(R.id.ok_button);
    local_error_button = (Button)findViewById(R.id.error_button);

    local_ok_button.setOnClickListener(listener);
    local_error_button.setOnClickListener(listener2);
    // The property writes are synchronous, so the button disabled here is enabled again before
    // onCreate returns.
    local_ok_button.setEnabled(false);
    SystemProperties.set("sys.debug.torch1_on","1");
    SystemProperties.set("sys.debug.torch1_on","0");   
    local_ok_button.setEnabled(true);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();

    switch (code) {
    case KeyEvent.KEYCODE_CALL:
    case KeyEvent.KEYCODE_ENDCALL:

    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_DPAD_LEFT:
    case KeyEvent.KEYCODE_DPAD_RIGHT:
    case KeyEvent.KEYCODE_DPAD_DOWN:
    case KeyEvent.KEYCODE_DPAD_UP:

    case KeyEvent.KEYCODE_HEADSETHOOK:
    case KeyEvent.KEYCODE_MENU:
    case KeyEvent.KEYCODE_BACK:
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_SEARCH:
    case KeyEvent.KEYCODE_CAMERA:
    case KeyEvent.KEYCODE_FOCUS:
    case KeyEvent.KEYCODE_POWER:

    case KeyEvent.KEYCODE_VOLUME_DOWN:
    case KeyEvent.KEYCODE_VOLUME_UP:
        return true;

    case KeyEvent.KEYCODE_HOME:
        // Acting only on ACTION_UP makes one Home press call destroy once instead of twice; the
        // press itself is still consumed.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            Log.d("Midtest-flash",  "destroy 2");
            destroy(2);
        }
        return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
