/*
 * Runs two microphone loopback screens one after the other and then closes. Each result comes back
 * through onActivityResult and its request code.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DualMic extends Activity {
	private static final int MIC1_TEST = 1;
	private static final int MIC2_TEST = 2;
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		Intent intent1 = new Intent(this, Mic1Loopback.class);
		startActivityForResult(intent1, MIC1_TEST);	
	}
	
	/**
	 * The MIC1 result starts the MIC2 test, and the MIC2 result ends this activity. Any other
	 * request code is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(MIC1_TEST==requestCode) {
			saveResult(data);
			Intent intent1 = new Intent(this, Mic2Loopback.class);
			startActivityForResult(intent1, MIC2_TEST);
		} else if(MIC2_TEST==requestCode) {
			saveResult(data);
			finish();
		}
	}
	
	private void saveResult(Intent i){
	}

}
