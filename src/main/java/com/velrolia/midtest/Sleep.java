/*
 * Switches the device into airplane mode and then puts it to sleep. onCreate subscribes a
 * PhoneStateIntentReceiver to service-state changes through mHandler and treats a powered-off
 * radio as airplane mode. If that mode is already on, the device sleeps at once. Otherwise
 * setAirplaneModeOn(true) is called, and each later service-state message reruns the check in
 * onAirplaneModeChanged. onStop switches the setting back off and unregisters the receiver.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.util.Log;
import android.widget.TextView;

import com.android.internal.telephony.PhoneStateIntentReceiver;

public class Sleep extends Activity{
	private final String TAG = "Dorian-sleep";
	private PhoneStateIntentReceiver mPhoneStateReceiver;
	/**
	 * Message code the receiver attaches to service-state notifications; mHandler dispatches on
	 * the same value.
	 */
	private static final int EVENT_SERVICE_STATE_CHANGED = 3;
	private TextView mInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.sleep);
		mInfo = ((TextView)findViewById(R.id.info));
		mInfo.setText(getString(R.string.gotoairplane).toString());
		
		// Notifications arrive as messages to mHandler, which already exists here because field
		// initialisers run before onCreate.
		mPhoneStateReceiver = new PhoneStateIntentReceiver(Sleep.this, mHandler);

        mPhoneStateReceiver.notifyServiceState(EVENT_SERVICE_STATE_CHANGED);
		mPhoneStateReceiver.registerIntent();
		
		ServiceState serviceState = mPhoneStateReceiver.getServiceState();
		boolean  airplane = (serviceState.getState() == ServiceState.STATE_POWER_OFF);
		
		if(airplane){
			Log.d(TAG,"[Dorian] onCreate is airplane mode");
			mInfo.setText(getString(R.string.sleeptest).toString());
			PowerManager mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The argument is an uptimeMillis timestamp one millisecond past now, used as the
			// event time of the sleep request.
			mPM.goToSleep(SystemClock.uptimeMillis() + 1);
			Log.d(TAG,"[Dorian] goToSleep");
		}else{
			Log.d(TAG,"[Dorian] now setAirplaneModeOn");
			setAirplaneModeOn(true);
		}	
	}

	@Override
    protected void onStop() {
		Log.d(TAG,"[Dorian] onStop");
		// This runs on every stop, so airplane mode is switched back off each time, and finish()
		// ends the activity instead of leaving it stopped.
		setAirplaneModeOn(false);
		mPhoneStateReceiver.unregisterIntent();
		finish();
        super.onStop();
    }
	
	@Override
    protected void onPause() {
		Log.d(TAG,"[Dorian] onPause");
        super.onPause();
    }
	
	@Override
    protected void onDestroy() {
		Log.d(TAG,"[Dorian] onDestroy");
        super.onDestroy();
    }
	
	/**
	 * Writes AIRPLANE_MODE_ON as 1 or 0, then broadcasts the change with the same boolean under
	 * "state"; the write comes first so receivers of the broadcast read the new value.
	 */
	public void setAirplaneModeOn(boolean enabling) {
		Log.d(TAG,"[Dorian] setAirplaneModeOn");
        
        // Change the system setting
        Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 
                                enabling ? 1 : 0);
        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
    }
	
	 private void onAirplaneModeChanged() {
		// A radio that is still powered means airplane mode has not taken effect yet, so the
		// cannot-go-to-airplane text is shown; any later service-state message reruns this check.
		ServiceState serviceState = mPhoneStateReceiver.getServiceState();
		boolean airplane = (serviceState.getState() == ServiceState.STATE_POWER_OFF);
		Log.d(TAG,"[Dorian] onAirplaneModeChanged, airplane mode = " + airplane);
		if(airplane){
			mInfo.setText(getString(R.string.sleeptest).toString());
			PowerManager mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mPM.goToSleep(SystemClock.uptimeMillis() + 1);
			Log.d(TAG,"[Dorian] is airplane mode and goToSleep");
		}else
			mInfo.setText(getString(R.string.cannotgotoairplane).toString());
	}   

	
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_SERVICE_STATE_CHANGED:
                    onAirplaneModeChanged();
                    break;

            }
        }
	};

	public static final int REQUEST_CODE_EXIT_ECM = 1;
	public static final String EXIT_ECM_RESULT = "exit_ecm_result";
}
