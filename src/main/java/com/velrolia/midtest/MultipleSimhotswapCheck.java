/*
 * Shows whether cards sit in slots 0 and 1, reporting PASS and enabling OK only when both are
 * present. It re-runs the same check whenever a SIM_INDICATOR_STATE_CHANGED broadcast arrives, so
 * cards can be inserted or removed while the screen is open. onCreate and the inner receiver share
 * sb, the label strings, mMainView and the OK button. The receiver stays registered from onCreate
 * or onStart until onStop or destroy. The activity finishes with result 1 for OK, -2 for error, or
 * 2 for Home.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mediatek.common.telephony.ITelephonyEx;

public class MultipleSimhotswapCheck extends Activity {
	private final String TAG = "SimhotswapChecks";
	private boolean mResult = false;
	StringBuilder sb = new StringBuilder();
	private String mTitle = null;
	private String mPass1 = null;
	private String mError1 = null;
	private String mPass2 = null;
	private String mError2 = null;
	
	Button local_ok_button; 
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simstatuscheck);
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView =(TextView) findViewById(R.id.testinfo);

		// Both branches use the same title. Only the per-slot labels differ, with CDMA using the
		// Uim texts.
		switch (TelephonyManager.getDefault().getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				mTitle = getString(R.string.sim_hot_swap_test_title).toString();
				mPass1 = getString(R.string.Uim1_has_insert).toString();
				mError1 = getString(R.string.Uim1_not_insert).toString();
				mPass2 = getString(R.string.Uim2_has_insert).toString();
				mError2 = getString(R.string.Uim2_not_insert).toString();
				break;
			default:
				mTitle = getString(R.string.sim_hot_swap_test_title).toString();
				mPass1 = getString(R.string.Sim1_has_insert).toString();
				mError1 = getString(R.string.Sim1_not_insert).toString();
				mPass2 = getString(R.string.Sim2_has_insert).toString();
				mError2 = getString(R.string.Sim2_not_insert).toString();
				break;
		}
		
		TV.setText(mTitle);
		TV.setTextColor(Color.RED);

		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		ITelephonyEx iTel = ITelephonyEx.Stub.asInterface(ServiceManager.getService("phoneEx"));  

		boolean hasSim1 = false;
		boolean hasSim2 = false;

		// slot 0 is SIM1, slot 1 is SIM2
        try {
			// A RemoteException leaves the flag false, so the slot is reported as empty.
			hasSim1 = iTel.hasIccCard(0);
        } catch (RemoteException e) {

        }
        try {
		    hasSim2 = iTel.hasIccCard(1);
        } catch (RemoteException e) {

		}

		// Trace: a card in slot 0 but not in slot 1 gives FAIL, the slot 1 inserted text, then the
		// slot 2 not-inserted text, and OK disabled.
		if (hasSim1 && hasSim2) {
			sb.append("PASS\n");
			sb.append(mPass1+"\n");
			sb.append(mPass2+"\n");
			mResult = true;
			mMainView.setText(sb);

			local_ok_button.setEnabled(true);

		} else if (!hasSim1 && hasSim2) {
			sb.append("FAIL\n");
			sb.append(mError1+"\n");
			sb.append(mPass2+"\n");
			mMainView.setText(sb);

			local_ok_button.setEnabled(false);

		} else if (hasSim1 && !hasSim2) {
			sb.append("FAIL\n");
			sb.append(mPass1+"\n");
			sb.append(mError2+"\n");
			mMainView.setText(sb);

			local_ok_button.setEnabled(false);

		} else if (!hasSim1 && !hasSim2) {
			sb.append("FAIL\n");
			sb.append(mError1+"\n");
			sb.append(mError2+"\n");
			mMainView.setText(sb);

			local_ok_button.setEnabled(false);

		}
		// Registration happens here, after the first evaluation, and again in onStart after onStop
		// has unregistered the receiver. Once destroy unregisters it, no further refreshes arrive.
		mReceiver = new PhoneAppBroadcastReceiver();
		IntentFilter intentFilter =
		new IntentFilter("android.intent.action.SIM_INDICATOR_STATE_CHANGED");
		registerReceiver(mReceiver, intentFilter);
		
	}

	/**
	 * The OK button finishes with result 1 and unregisters the receiver first.
	 */
	View.OnClickListener listener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			destroy(1);
    	}
    };

    /**
     * The error button finishes with result -2.
     */
    View.OnClickListener listener2 = new View.OnClickListener()
	{
    	@Override
    	public void onClick(View v) {
    		destroy(-2);
    	}
    };
    
    /**
     * The null check skips the first onStart after onCreate, which already registered a receiver,
     * so it is never registered twice. The receiver is registered again only after onStop has
     * cleared it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (mReceiver == null) {
            mReceiver = new PhoneAppBroadcastReceiver();
            registerReceiver(mReceiver, new IntentFilter("android.intent.action.SIM_INDICATOR_STATE_CHANGED"));
        }
    }

    /**
     * Nulling the field tells onStart to register again and stops destroy from unregistering a
     * second time.
     */
    @Override
    public void onStop()
    {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onStop();
    }
	
	private BroadcastReceiver mReceiver = null;
	/**
	 * Unregistering here and nulling mReceiver means the later onStop skips unregisterReceiver.
	 * Calling it on a receiver that is no longer registered would throw IllegalArgumentException.
	 */
	private void destroy(int res){
		if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	/**
	 * Keys are handled as in the single-check screen: listed keys are consumed, Home finishes with
	 * 2 on release, and other keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Log.d(TAG, "destroy 2");
					destroy(2);
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
		}
		return ret;
	}
    
    private TextView mMainView;
    /**
     * Refreshes the SIM status when the SIM indicator state changes.
     */
    private class PhoneAppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action =" + action);
            // Slot presence is queried fresh on every matching broadcast rather than taken from
            // the intent.
            if (action.equals("android.intent.action.SIM_INDICATOR_STATE_CHANGED")) { 
            	Log.d(TAG, "onReceive");   		

                ITelephonyEx iTel = ITelephonyEx.Stub.asInterface(ServiceManager.getService("phoneEx"));
                
                boolean hasSim1 = false;
        		boolean hasSim2 = false;
              try {
        			hasSim1 = iTel.hasIccCard(0);
              } catch (RemoteException e) {

              }
              try {
        		    hasSim2 = iTel.hasIccCard(1);
              } catch (RemoteException e) {

			  }
        		

                // Emptying sb first keeps each refresh from appending beneath the previous report.
                sb.delete(0, sb.length());
				
				// These are the same four cases as onCreate. Inserting the missing card flips the
				// header to PASS and enables OK, and removing a card disables OK again.
				if (hasSim1 && hasSim2) {
					sb.append("PASS\n");
					sb.append(""+mPass1+"\n");
					sb.append(""+mPass2+"\n");
					mResult = true;
					mMainView.setText(sb);

					local_ok_button.setEnabled(true);

				} else if (!hasSim1 && hasSim2) {
					sb.append("FAIL\n");
					sb.append(""+mError1+"\n");
					sb.append(""+mPass2+"\n");
					mMainView.setText(sb);

					local_ok_button.setEnabled(false);

				} else if (hasSim1 && !hasSim2) {
					sb.append("FAIL\n");
					sb.append(""+mPass1+"\n");
					sb.append(""+mError2+"\n");
					mMainView.setText(sb);

					local_ok_button.setEnabled(false);

				} else if (!hasSim1 && !hasSim2) {
					sb.append("FAIL\n");
					sb.append(""+mError1+"\n");
					sb.append(""+mError2+"\n");
					mMainView.setText(sb);
					local_ok_button.setEnabled(false);
				}
            }
        }
    }
	
}
