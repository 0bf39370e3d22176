/*
 * Lets the user switch the USB configuration to one of two fixed function sets by writing system
 * properties. onResume reads sys.usb.config and persist.sys.usb.config for the two schemes. For
 * each, it shows "opened" and disables the button when the value equals that scheme's string, and
 * otherwise shows "closed" with the button enabled. The two scheme buttons write the properties
 * and update the labels without reading them back. The exit button finishes, and a listed set of
 * hardware keys, Back and Home among them, is consumed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OpenPort extends Activity{

    /**
     * Scheme one's value: the ro.sys.usb.default.config property, or the given list when that
     * property is unset. It is read once when the class loads.
     */
    private static final String USB_FUNCTION_DEFAULT = SystemProperties
        .get("ro.sys.usb.default.config", "diag,serial_smd,rmnet_bam,adb");

	private TextView mtextview;
	private TextView mnote;
	Button mButton;
    Button local_exit_button;
    private TextView mtextview2;
	private TextView mnote2;
	Button mButton2;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openport);
        
        mtextview = (TextView) findViewById(R.id.main_textview);
        mnote = (TextView) findViewById(R.id.note_textview);
        mButton = (Button) findViewById(R.id.scheme_button);
        mtextview2 = (TextView) findViewById(R.id.main1_textview);
        mnote2 = (TextView) findViewById(R.id.note1_textview);
        mButton2 = (Button) findViewById(R.id.scheme_button2);
        local_exit_button = (Button) findViewById(R.id.exit_button);
        mButton.setOnClickListener(listener1);
        mButton2.setOnClickListener(listener2);
        local_exit_button.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is read on every resume, so changes made elsewhere while the screen was paused
        // show up when it returns.
        String test = SystemProperties.get("sys.usb.config");
        if (USB_FUNCTION_DEFAULT.equals(test)){
            mnote.setText("opened");
	        mButton.setEnabled(false);
        }
        else{
            mnote.setText("closed");
		    mButton.setEnabled(true);
        }

        String test2 = SystemProperties.get("persist.sys.usb.config");
        Log.d("Macle","Macle persist.sys.usb.config="+test2);
        // The comparison is literal, so the same functions in another order count as closed.
        if (("mass_storage,diag,serial_tty,serial_tty,serial_tty,adb").equals(test2)){
            Log.d("Macle","Macle equals");
            mnote2.setText("opened");
	        mButton2.setEnabled(false);
        }
        else{
            mnote2.setText("closed");
		    mButton2.setEnabled(true);
        }
    }
    
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick (View v) {
			destroy_2();
            }
    };
/**
 * Writes only the live sys.usb.config; the persisted value and scheme two's label are left as they
 * were.
 */
View.OnClickListener listener1 = new View.OnClickListener() {
        public void onClick (View v) {
            SystemProperties.set("sys.usb.config", USB_FUNCTION_DEFAULT);
            mnote.setText("opened");
	        mButton.setEnabled(false);
            }
    };  
/**
 * Writes the persisted config and a mode of D3, then shows scheme one as closed with its button
 * enabled, without reading sys.usb.config back.
 */
View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick (View v) {
            SystemProperties.set("persist.sys.usb.config", "mass_storage,diag,serial_tty,serial_tty,serial_tty,adb");
            SystemProperties.set("persist.sys.usb.mode", "D3");
            mnote2.setText("opened");
	        mButton2.setEnabled(false);
			mnote.setText("closed");
		    mButton.setEnabled(true);
            }
    };
    private void destroy_2() {
        finish();
    }

    /**
     * Back, Home and the other listed keys are consumed, so the exit button is what closes this
     * screen; keys not listed reach the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int num = event.getKeyCode();
        switch (num) {
            case KeyEvent.KEYCODE_VOLUME_UP:  
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_POWER:
        	case KeyEvent.KEYCODE_MENU:
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_SEARCH:
        	case KeyEvent.KEYCODE_HEADSETHOOK:
        	case KeyEvent.KEYCODE_FOCUS:
        	case KeyEvent.KEYCODE_DPAD_UP:
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
