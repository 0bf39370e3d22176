/*
 * Switches the USB configuration to the diag, serial_cdev, rmnet and adb functions through
 * sys.usb.config, logs any failure, and finishes right away in onCreate.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

public class Diag extends Activity{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.diag);
	try {
		SystemProperties.set("sys.usb.config","diag,serial_cdev,rmnet,adb");
		Log.d("Midtest-Diag","-DIALOG-");
	} catch (Exception e) {
		Log.d("Midtest-Diag","e=" + e);
	}
	finish();
    }
    
}
