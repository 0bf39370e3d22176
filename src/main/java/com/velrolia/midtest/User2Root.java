/*
 * Switches the device between two adb modes by writing system properties. Each mode button sets
 * the view's text, stops the adbd service through ctl.stop, sets persist.cmcc.secure to 0 or 1,
 * writes persist.sys.usb.config and starts adbd again through ctl.start. Exit just finishes the
 * activity, and the listed hardware keys are consumed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileReader;
import java.io.FileWriter;

public class User2Root extends Activity {

    private FileReader mUser2RootReader = null;
    private FileWriter mUser2RootWriter = null;

    private TextView mtextview;
    Button mButton1;
    Button mButton2;
    Button local_exit_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.user2root);

         mtextview = (TextView)findViewById(R.id.main_textview);

         mButton1 = (Button) findViewById(R.id.user2root_button1_button);
         mButton2 = (Button) findViewById(R.id.user2root_button2_button);
         local_exit_button = (Button) findViewById(R.id.exit_button);

         mButton1.setOnClickListener(listener1);
         mButton2.setOnClickListener(listener2);
         local_exit_button.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            destroy_2();
        }
    };

    View.OnClickListener listener1 = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d("Midtest-User2Root","tomsmith: to user");

            mtextview.setText(getString(R.string.user2root_cmd1));

            // The property changes happen while adbd is stopped, between this ctl.stop and the
            // ctl.start below.
            SystemProperties.set("ctl.stop","adbd");

            // The USB config is written back with the value just read; if it is unset, that value
            // is an empty string.
            String usb_value = SystemProperties.get("persist.sys.usb.config","");
            SystemProperties.set("persist.cmcc.secure","0");

            SystemProperties.set("persist.sys.usb.config",usb_value);

            SystemProperties.set("ctl.start","adbd");
         }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d("Midtest-User2Root","tomsmith: to root");

            mtextview.setText(getString(R.string.user2root_cmd2));

            // Read before anything changes, so it can be restored below.
            String usb_value = SystemProperties.get("persist.sys.usb.config","");

            SystemClock.sleep(50);
            SystemProperties.set("ctl.stop","adbd");

            // Setting "none" first makes the later write a change of value, even when the old
            // config is restored unchanged.
            SystemProperties.set("persist.sys.usb.config","none");

            SystemProperties.set("persist.cmcc.secure","1");

            // An original value of "none" would leave the USB config off, so "adb" is written
            // instead; any other value, including an empty one, is restored as read.
            if (!"none".equals(usb_value))
                SystemProperties.set("persist.sys.usb.config", usb_value );
            else
                SystemProperties.set("persist.sys.usb.config", "adb" );

            SystemProperties.set("ctl.start","adbd");
         }
    };

    private void destroy_2(){
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Returning true swallows each listed key, back and home included, so the screen is left
        // only through the exit button.
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
	     case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

}
