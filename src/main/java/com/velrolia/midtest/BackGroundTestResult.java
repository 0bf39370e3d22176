/*
 * Shows the outcome of up to five background checks (Bluetooth, Wi-Fi, GPS, SD card and SIM) that
 * the caller passes in as intent extras. For each check a boolean extra decides whether its row is
 * shown, and a string extra supplies the text, whose content picks the colour. The Next button and
 * a Home key-up both end the screen with result 3.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BackGroundTestResult extends Activity {
	private final String TAG = "BackGroundTestResult";
	/**
	 * Row switches filled from boolean extras in onCreate; a missing extra reads as false and
	 * hides that row.
	 */
	private boolean mtestBT = false;
	private boolean mtestWIFI = false;
	private boolean mtestGPS = false;
	private boolean mtestSDCARD = false;
	private boolean mtestSIM = false;
	private void destroy_2() {
		Intent mIntent = new Intent();
		setResult(3, mIntent);
		BackGroundTestResult.this.finish();
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "this is onCreate");
		super.onCreate(savedInstanceState);
		String sBt;
		String sWifi;
		String sGps;
		String sSdcard;
		String sSIMcard;
		setContentView(R.layout.bwgsresult);
		TextView BT = (TextView) this.findViewById(R.id.bt);
		TextView WIFI = (TextView) this.findViewById(R.id.wifi);
		TextView GPS = (TextView) this.findViewById(R.id.gps);
		TextView SDCARD = (TextView) this.findViewById(R.id.sdcard);
		TextView SIMcard = (TextView) this.findViewById(R.id.simcard);
		TextView bt_result = (TextView) this.findViewById(R.id.bt_result);
		TextView wifi_result = (TextView) this.findViewById(R.id.wifi_result);
		TextView gps_result = (TextView) this.findViewById(R.id.gps_result);
		TextView sdcard_result = (TextView) this.findViewById(R.id.sdcard_result);
		TextView simcard_result = (TextView) this.findViewById(R.id.simcard_result);

		Intent i = getIntent();
		// Precondition: the starting intent carries extras; a string extra may be absent only for
		// a row whose flag is false, since only shown rows read their string.
		Bundle b = i.getExtras();
		sBt = b.getString("BTRESULT");
		sWifi = b.getString("WIFIRESULT");
		sGps = b.getString("GPSRESULT");
		sSdcard = b.getString("SDCARDRESULT");
		sSIMcard = b.getString("SIMRESULT");
		mtestBT = i.getBooleanExtra("BT", false);
		mtestWIFI = i.getBooleanExtra("WIFI", false);
		mtestGPS = i.getBooleanExtra("GPS", false);
		mtestSDCARD = i.getBooleanExtra("SDCARD", false);
		mtestSIM = i.getBooleanExtra("SIM", false);
		Log.d("Jorin","Jorin sbt = " + sBt + ", sWifi = " + sWifi + ", sGps = " + sGps
						+ " sSdcard = " + sSdcard + "sim" + sSIMcard);
		if(mtestBT) {
			BT.setText(sBt);
			bt_result.setVisibility(View.VISIBLE);
			// Colour comes from a case-sensitive substring test: "BT PASS" turns green, while "BT
			// FAIL" or "pass" turns red.
			if (sBt.indexOf("PASS")!=-1) {
				BT.setTextColor(0xff00ff00); //pass,前景色为绿色
			} else {
				BT.setTextColor(0xffff0000); //fail,前景色为红色
			}
		}
		else {
			// INVISIBLE, unlike GONE, keeps the row's space, so the other rows stay where the
			// layout puts them.
			BT.setVisibility(View.INVISIBLE);
			bt_result.setVisibility(View.INVISIBLE);
		}
		if (mtestWIFI) {
			WIFI.setText(sWifi);
			wifi_result.setVisibility(View.VISIBLE);
			if (sWifi.indexOf("PASS")!=-1) {
				WIFI.setTextColor(0xff00ff00); //pass,前景色为绿色
			} else {
				WIFI.setTextColor(0xffff0000); //fail,前景色为红色
			}
		}
		else {
			WIFI.setVisibility(View.INVISIBLE);
			wifi_result.setVisibility(View.INVISIBLE);
		}
		if (mtestGPS) {
			GPS.setText(sGps);
			gps_result.setVisibility(View.VISIBLE);
			if (sGps.indexOf("PASS")!=-1) {
				GPS.setTextColor(0xff00ff00); //pass,前景色为绿色
			} else {
				GPS.setTextColor(0xffff0000); //fail,前景色为红色
			}
		}
		else {
			GPS.setVisibility(View.INVISIBLE);
			gps_result.setVisibility(View.INVISIBLE);
		}
		if (mtestSDCARD) {
			SDCARD.setText(sSdcard);
			sdcard_result.setVisibility(View.VISIBLE);
			if (sSdcard.indexOf("PASS")!=-1) {
				SDCARD.setTextColor(0xff00ff00); //pass,前景色为绿色
			} else {
				SDCARD.setTextColor(0xffff0000); //fail,前景色为红色
			}
		}
		else {
			SDCARD.setVisibility(View.INVISIBLE);
			sdcard_result.setVisibility(View.INVISIBLE);
		}
		if (mtestSIM) {
			SIMcard.setText(sSIMcard);
			// The label depends on the radio type: a CDMA phone gets the UimResult string, and any
			// other type gets SimResult.
			switch(TelephonyManager.getDefault().getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				simcard_result.setText(getString(R.string.UimResult).toString());
				break;
			default:
				simcard_result.setText(getString(R.string.SimResult).toString());
			}
			simcard_result.setVisibility(View.VISIBLE);
			// Unlike the other rows, this tests for FAIL, so only text containing FAIL is red and
			// text with neither word is green.
			if (sSIMcard.indexOf("FAIL")!=-1) {
				SIMcard.setTextColor(0xffff0000); //fail,前景色为红色
			} else {
				SIMcard.setTextColor(0xff00ff00); //pass,or none,前景色为绿色
			}
		}
		else {
			SIMcard.setVisibility(View.INVISIBLE);
			simcard_result.setVisibility(View.INVISIBLE);
		}
		Button button = (Button)findViewById(R.id.next);
        button.setOnClickListener(listener);		
	}
	/**
	 * Used by the Next button; finishing with result 3 hands control back to the caller.
	 */
	View.OnClickListener listener=new View.OnClickListener(){  
		   public void onClick(View v) {
				destroy_2();
		   }   
	};
	
	/**
	 * Same key policy as the other test screens: the listed keys are swallowed, Home on key-up
	 * leaves with result 3, and other keys are handled normally.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		int k = event.getKeyCode();
		switch (k) {
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				destroy_2();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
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
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
}
