/*
 * SIM test screen that passes when the phone reports a non-empty network operator name. onCreate
 * fills the result view with PASS, the operator name and the network type, or with FAIL and an
 * unregistered message. The OK button is enabled only on a pass. OK, error and the release of Home
 * end the screen through destroy with results 1, -1 and 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SimCard extends Activity {
	private final String TAG = "SimCard";
	private TextView mMainView;
	private boolean mResult = false;
	Button local_ok_button;
    StringBuilder sb = new StringBuilder();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the LED test layout, whose test and testinfo text views hold the title and the
		// result.
		setContentView(R.layout.led);
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);
		TV.setText(getString(R.string.Sim).toString());
        TV.setTextColor(Color.RED);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		TelephonyManager mtm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null name and an empty string both lead to FAIL.
		if (mtm.getNetworkOperatorName() != null && mtm.getNetworkOperatorName().length() > 0)
			{
				sb.append("PASS"+"\n");
				sb.append(getString(R.string.networkname).toString()+mtm.getNetworkOperatorName()+"\n");
				sb.append(getString(R.string.networktype).toString()+mtm.getNetworkTypeName()+"\n");
				mMainView.setText(sb);
				local_ok_button.setEnabled(true);
			}
		else 
			{
				sb.append("FAIL"+"\n");
				sb.append(getString(R.string.SIM_unregistered).toString()+"\n");
				mMainView.setText(sb);
				// With OK disabled, a failing test can be closed only through the error button or
				// Home.
				local_ok_button.setEnabled(false);
			}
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
    /*destroy active Class and set result = res*/
	private void destroy(int res) {

    	Intent mIntent = new Intent();	
		setResult(res, mIntent);
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean result = false;
    	switch (event.getKeyCode()) {    	
    	
    	case KeyEvent.KEYCODE_HOME:
    		// destroy runs only on release. Both the press and the release fall through and are
    		// consumed, as are the keys listed below; all other keys go to normal dispatch.
    		if (event.getAction() == KeyEvent.ACTION_UP)
    		{    	
    			Log.d(TAG, "destroy " + 2);
    			destroy(2);    		
    		}
    	case KeyEvent.KEYCODE_VOLUME_UP:    	
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    	case KeyEvent.KEYCODE_BACK:
    	case KeyEvent.KEYCODE_SEARCH:
    	case KeyEvent.KEYCODE_POWER:
    		result = true;
    		break;
    	case KeyEvent.KEYCODE_MENU:
    	case KeyEvent.KEYCODE_CALL:
    	case KeyEvent.KEYCODE_CAMERA:
    	case KeyEvent.KEYCODE_ENDCALL:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_ENTER:
    	case KeyEvent.KEYCODE_HEADSETHOOK:
    	case KeyEvent.KEYCODE_FOCUS:
    		result = true;
    		break;
    	default:
    		result = super.dispatchKeyEvent(event);    		
    	}
    	return result;
    }
	
}
