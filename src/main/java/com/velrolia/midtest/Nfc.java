/*
 * Runs an NFC test. It turns the adapter on if it was off and sets two shared Settings.System
 * flags: testing=1 and result=0. Every 300 ms it polls the result flag, which another component is
 * expected to set to 1. Each time the flag is 1, the count of detections rises, the count is
 * shown, OK is enabled and the flag is reset to 0. onDestroy stops the polling, clears the testing
 * flag and turns NFC off only if this activity was the one that turned it on.
 */
package com.velrolia.midtest;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

public class Nfc extends TestActivity{
static final String TAG = "Nfc";
static final int NFC_DETECT_INTERVAL = 300; //300ms
/**
 * Keys in Settings.System shared with whatever component reports tag detection.
 */
static final String NFCTEST_TESTING = "midtest.nfctest.testing";
static final String NFCTEST_RESULT = "midtest.nfctest.result";
/**
 * Remembers whether NFC was already on before the test, so closing restores the user's original
 * state.
 */
private boolean mSystemNfcOpend = false;
private TextView mInfo;
/**
 * Counts polls that saw the flag set, not individual tags. Two detections within one 300 ms window
 * raise it by just 1.
 */
private int mTagCount = 0;

@Override
public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash);
		initButtons();
		mInfo = ((TextView) findViewById(R.id.info));
		mInfo.setText(R.string.nfc_scan);
		mBtnOk.setEnabled(false);

		//firstly,  we will just turn the NFC service on
		openNFCService();
		Settings.System.putInt(getContentResolver(), NFCTEST_TESTING, 1);
		// Clears any result left from an earlier run so it cannot count as a detection here.
		Settings.System.putInt(getContentResolver(), NFCTEST_RESULT, 0);
		// start nfc test
		mHandler.postDelayed(mTask, NFC_DETECT_INTERVAL);
	}

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Must come first: mTask reposts itself, so without removal it would keep running after
        // the activity is gone.
        mHandler.removeCallbacks(mTask);
        Settings.System.putInt(getContentResolver(), NFCTEST_TESTING, 0);
        closeNFCService();
        super.onDestroy();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	Log.d(TAG, "onStart");
	}

    @Override
    public void onStop() {
    	Log.d(TAG, "onStop");
        super.onStop();
    }


	private Handler mHandler=new Handler(); 	

	private Runnable mTask = new Runnable() 
	{ 
		public void run() 
		{
			// Reads 0 when the key has never been written.
			int res = Settings.System.getInt(getContentResolver(), NFCTEST_RESULT, 0);
			if (res == 1) {
				mTagCount++;
				mInfo.setText(getString(R.string.nfc_discovered) +  " x " + mTagCount);	
				mBtnOk.setEnabled(true);
				// Resetting the flag makes the next detection show up as a fresh 1.
				Settings.System.putInt(getContentResolver(), NFCTEST_RESULT, 0);
			}
			// Reschedules itself, so the poll continues until onDestroy removes it.
			mHandler.postDelayed(mTask, NFC_DETECT_INTERVAL);
		}
	};



private void openNFCService() {
		// A null adapter, as on a device without NFC, skips everything and leaves mSystemNfcOpend
		// false.
		NfcAdapter adp = NfcAdapter.getDefaultAdapter(getApplicationContext());
		if(adp != null){
		mSystemNfcOpend = adp.isEnabled();
		if(mSystemNfcOpend == false){
				if(adp.enable() == true){
				Log.i(TAG,"Nfc service set on.");
				}
				else{
				Log.i(TAG,"Nfc service set on Fail.");
			}

				}
				else{
					Log.i(TAG,"Nfc service is on");
				}
		}
	}
	
	private void closeNFCService() {
		NfcAdapter adp = NfcAdapter.getDefaultAdapter(getApplicationContext());
		if(adp != null){
		// Disables only when NFC was off before the test and is still on now; otherwise the
		// current state is left alone.
		if(mSystemNfcOpend == false && adp.isEnabled() ){
			if( adp.disable() ==true){
				Log.i(TAG,"Nfc service set off.");
			}
			else{
				Log.i(TAG,"Nfc service set off Fail.");
			}
			}else{
				Log.i(TAG,"Nfc service is off");
		}
		}
	}
}
