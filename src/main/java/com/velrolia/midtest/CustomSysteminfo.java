/*
 * Shows build information using one of two layouts, chosen by whether Build.LCT_BUILD_TYPE
 * contains "CTA". Only the non-CTA layout gets a module line filled from Build.MODEL. Both layouts
 * show Build.EXTERNAL and the fixed text "M005". dispatchKeyEvent consumes the listed hardware
 * keys, HOME included.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class CustomSysteminfo extends Activity {
	static final String TAG = "Midtest-systeminfo";
	private TextView build;
	private TextView external;
	private TextView module;
	StringBuilder mExternal_sb = new StringBuilder();
	private char mHardwareVersion;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d("Macle", "Macle = " + android.os.Build.LCT_BUILD_TYPE);
		if(android.os.Build.LCT_BUILD_TYPE.contains("CTA")){
			
			setContentView(R.layout.customsysteminfocta);
		}else{
			setContentView(R.layout.customsysteminfo);
		
			module = (TextView)this.findViewById(R.id.module);
			module.setText(android.os.Build.MODEL);
	     
		}
		// Both layouts must provide views with these ids, since the results are used without a
		// null check.
		build = (TextView)this.findViewById(R.id.build);
		external = (TextView)this.findViewById(R.id.external);
        Log.d("Macle", "Macle = " + android.os.Build.INTERNAL);
		build.setText(android.os.Build.EXTERNAL);
		external.setText("M005");
	}

	/**
	 * BACK is not in the consumed list here, so it reaches the default dispatch and can close the
	 * screen.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean can_key = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			can_key = true;
			break;
		// These keys are consumed without further handling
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
			can_key = true;
			break;
		default:
			can_key = super.dispatchKeyEvent(event);
			break;
		}
		return can_key;
	}
}
