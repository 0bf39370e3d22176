/*
 * Card-presence test screen: passes when the telephony service reports an ICC card. The title and
 * the pass and fail messages are chosen by phone type: UIM strings for CDMA phones, SIM strings
 * otherwise. The result is shown as PASS or FAIL followed by the matching message. OK is enabled
 * only on a pass. OK, error and the release of Home finish with results 1, -1 and 2.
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

public class SimStatusCheck extends Activity {
	private final String TAG = "SimStatusCheck";
	private TextView mMainView;
	private boolean mResult = false;
	Button local_ok_button;
	private String mTitle;
	private String mPass;
	private String mError;
    StringBuilder sb = new StringBuilder();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simstatuscheck);
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);
		// Phone type is taken from the default TelephonyManager, while card presence below is
		// asked of the context's telephony service.
		TelephonyManager pm = TelephonyManager.getDefault();
		switch (pm.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			mTitle = getString(R.string.Uim).toString();
			mPass = getString(R.string.Uim_has_insert).toString();
			mError = getString(R.string.Uim_not_insert).toString();
			break;
			
		// Every phone type other than CDMA, including GSM and none, uses the SIM strings.
		default:
			mTitle = getString(R.string.Sim).toString();
			mPass = getString(R.string.Sim_has_insert).toString();
			mError = getString(R.string.Sim_not_insert).toString();
			break;
		}
		TV.setText(mTitle);
        TV.setTextColor(Color.RED);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		TelephonyManager mtm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only card presence is checked, not network registration, so an inserted card with no
		// service still passes.
		boolean test = mtm.hasIccCard();
		if (test)
			{
				sb.append("PASS"+"\n");
				sb.append(mPass+"\n");
				mResult = true;
				mMainView.setText(sb);
				local_ok_button.setEnabled(true);
			}
		else 
			{
				sb.append("FAIL"+"\n");
				sb.append(mError+"\n");
				mMainView.setText(sb);
				// Disabling OK leaves only the error button or Home to close a failing test.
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
    		// Only the release of Home calls destroy, with result 2. Both the press and the
    		// release fall through and are consumed.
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
