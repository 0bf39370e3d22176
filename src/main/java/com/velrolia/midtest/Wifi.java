/*
 * Runs a Wi-Fi check as a chain of timed steps and returns a pass or fail result to the caller.
 * onCreate registers WifiReceiver, saves the MAC address and posts task, which uses mFlag to
 * decide each step: check the radio, wait for it to turn on, start a scan, or end. WifiReceiver
 * gets the scan results, cancels the pending step and marks a pass if any network is strong
 * enough. timeout_exit then closes the screen automatically. Every ending goes through destroy,
 * which sets the result code and finishes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class Wifi extends Activity {

	private final String TAG = "Midtest-Wifi";
	private TextView mTV;

	private TextView mMainView;
	private WifiManager mWifiManager = null;
	private final int RETRY = 3;
	private boolean mWifiEnabled = false;
	WifiReceiver mReceiverWifi = null;

	/**
	 * Progress text from every step is appended here and the whole buffer is shown again, so
	 * earlier lines stay visible.
	 */
	StringBuilder mSb = new StringBuilder();
	/**
	 * Used both as the number of one-second polls in step 2 and as the scan timeout in seconds (30
	 * * 1000 = 30000 ms in step 3).
	 */
	private final int WAIT_TIMEOUT_S = 3 * 10;

	List<ScanResult> mWifiList;
	/**
	 * Chooses what the next run of task does: 0 ends with failure, 1 checks the radio state, 2
	 * polls while it turns on, 3 starts a scan, 4 reports that the scan timed out.
	 */
	private int mFlag = -1;

	String strEnableWifi = "";
	String strScanningWifi = "";
	String strSuccess = "";
	String strFaild = "";
	String cannotgetwifiservice = "";
	String cannotgetwifistate = "";
	String wifistateunknown = "";

	/**
	 * Set only by WifiReceiver when a strong network is found; timeout_exit finishes automatically
	 * only when it is true.
	 */
	private boolean mTestResult = false;

	Button okButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		setContentView(R.layout.led);
		mTV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);

		mFlag = -1;
		mCount = 0;

		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setEnabled(false);
		Button errorButton = (Button) findViewById(R.id.error_button);
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);

		strEnableWifi = this.getString(R.string.WIFI_enable_wifi).toString();
		strScanningWifi = this.getString(R.string.WIFI_scanning_wifi)
				.toString();
		strSuccess = this.getString(R.string.Success).toString();
		strFaild = this.getString(R.string.Fail).toString();
		cannotgetwifiservice = this.getString(R.string.cannotgetwifiservice)
				.toString();
		cannotgetwifistate = this.getString(R.string.cannotgetwifistate)
				.toString();
		wifistateunknown = this.getString(R.string.wifistateunknown).toString();

		mReceiverWifi = new WifiReceiver();

		// The receiver is registered before any scan starts, so the results of the scan started in
		// step 3 reach it.
		registerReceiver(mReceiverWifi, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		try {
			mWifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);

			// This call is inside the try, so a failure here also leads to step 0, which finishes
			// with -1 after 2 s.
			SaveMacAdrres();
			mSb.append(strEnableWifi + " ... ");
			mMainView.setText(mSb);
			mFlag = 1;

			mHandler.postDelayed(task, 200);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			mMainView.setText(strFaild + ":" + cannotgetwifiservice);
			mFlag = 0;
			mHandler.postDelayed(task, 2000);
		}

	}

	/**
	 * Writes the address under key "address" in the private preferences file "MAC_addr"; commit
	 * writes it synchronously. Step 1 calls it again once the radio is found enabled.
	 */
	public void SaveMacAdrres() {
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		String MacAddres = wifiInfo.getMacAddress();
		Log.v(TAG, "devlog::SaveMacAdrres==" + MacAddres);

		SharedPreferences.Editor mMacAddress = this.getSharedPreferences(
				"MAC_addr", MODE_PRIVATE).edit();
		mMacAddress.putString("address", MacAddres);
		mMacAddress.commit();
	}

	private Handler mHandler = new Handler();

	private Runnable task = new Runnable() {
		public void run() {
			Log.e(TAG, "run");
			int wifiState;
			switch (mFlag) {
			case 0:
				destroy(-1);
				break;
			case 1:
				Log.e(TAG, "enable wifi");
				try {
					wifiState = mWifiManager.getWifiState();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					mMainView.setText(strFaild + ":" + cannotgetwifistate);
					mFlag = 0;
					mHandler.postDelayed(task, 2000);
					break;
				}
				Log.w(TAG, "getWifiState wifiState=" + wifiState);
				// The radio is already on, so the wait in step 2 is skipped and the scan starts
				// after 200 ms.
				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					SaveMacAdrres();
					Log.d(TAG, "WIFI is already enabled");
					mWifiEnabled = true;
					mFlag = 3;
					mHandler.postDelayed(task, 200);
				} else if (wifiState == WifiManager.WIFI_STATE_ENABLING
						|| wifiState == WifiManager.WIFI_STATE_DISABLED) {
					Log.d(TAG, "Turning wifi on...");
					// Only the disabled state needs the enable call; in the enabling state the
					// switch is already underway, so both cases go on to poll in step 2.
					if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
						try {
							mWifiManager.setWifiEnabled(true);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							mMainView.setText(strEnableWifi + " ... "
									+ strFaild + "\n");
							mFlag = 0;
							mHandler.postDelayed(task, 2000);
							break;
						}
					}
					mFlag = 2;
					mHandler.postDelayed(task, 1000);
				} else {
					// Disabling or unknown states also go to polling, which ends in failure if the
					// radio never reports enabled.
					Log.d(TAG, "WIFI Service is unreachable");
					mFlag = 2;
					mHandler.postDelayed(task, 1000);
				}
				break;
			case 2:
				// wifi special,pls read
				// when set wifi enable,we should wait wifi really enable after
				// finish enable command
				mCount++;
				// mCount counts the polls. With the limit of 30, mCount 1 to 29 poll and show the
				// seconds left (30 - 1 = 29 on the first poll). At 30 the step appends the failure
				// text and ends.
				if (mCount < WAIT_TIMEOUT_S) {
					try {
						wifiState = mWifiManager.getWifiState();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						mMainView
								.setText(strFaild + ":" + cannotgetwifistate);
						mFlag = 0;
						mHandler.postDelayed(task, 2000);
						break;
					}
					if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
						Log.w(TAG, "Turning wifi on Success.");
						mWifiEnabled = true;
						mFlag = 3;
						mHandler.postDelayed(task, 200);
					} else {
						Log.w(TAG, "Turning wifi on failed.");
						mMainView.setText(strEnableWifi + " ... "+ (WAIT_TIMEOUT_S-mCount));
						mFlag = 2;
						mHandler.postDelayed(task, 1000);
						
					}
				} else {
					mSb.append(strFaild + "\n");
					mMainView.setText(mSb);
					mFlag = 0;
					mHandler.postDelayed(task, 2000);
				}
				break;
			case 3:
				// scan
				if (mWifiEnabled) {
					mSb.append(strSuccess + "\n\n");
					mSb.append(strScanningWifi + " ... \n");
					mMainView.setText(mSb);
					// The results arrive through WifiReceiver. The step-4 run posted below acts as
					// a timeout, and the receiver cancels it.
					mWifiManager.startScan();
					// scan timeout
					mFlag = 4;
					mHandler.postDelayed(task, WAIT_TIMEOUT_S * 1000);

				} else {
					mSb.append(strFaild + "\n");
					mMainView.setText(mSb);
					mFlag = 0;
					mHandler.postDelayed(task, 1000);
				}
				break;
			// Reached only if no scan-results broadcast cancelled the task within 30 s.
			case 4:
				String strWifiScanTimeout = Wifi.this.getString(
						R.string.WIFI_scan_timeout).toString();
				mSb.append(strWifiScanTimeout + "\n\n");
				mMainView.setText(mSb);
				mFlag = 0;
				mHandler.postDelayed(task, 1000);
				break;
			}
		}
	};
	/**
	 * Static, so the value is shared by all instances; onCreate resets it before each run.
	 */
	static int mCount = 0;

	/**
	 * The OK button returns 1. It is enabled only after a pass.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	/**
	 * The error button returns -1 at any time.
	 */
	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);

		}
	};

	/**
	 * Removing task stops any queued step from running after finish. Nulling the receiver keeps
	 * onDestroy from unregistering it a second time. Result codes are 1 for pass, -1 for fail and
	 * 2 for the HOME key.
	 */
	private void destroy(int res) {
		mHandler.removeCallbacks(task);
		if (mReceiverWifi != null) {
			unregisterReceiver(mReceiverWifi);
			mReceiverWifi = null;
		}
		Intent mIntent = new Intent();
		this.setResult(res, mIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(task);
		timeout_handler.removeCallbacks(timeout_exit);
		if (mReceiverWifi != null) {
			unregisterReceiver(mReceiverWifi);
			mReceiverWifi = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int iAction = event.getAction();
		int iKeyCode = event.getKeyCode();
		switch (iKeyCode) {
		case KeyEvent.KEYCODE_HOME:
			if (iAction == KeyEvent.ACTION_UP) {

				destroy(2);
			}
			return true;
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
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Cancels the pending step, which after startScan is the step-4 timeout.
			mHandler.removeCallbacks(task);
			mWifiList = mWifiManager.getScanResults();
			// With no results the whole text is replaced, and no step is left pending, so the
			// screen stays open until a button is pressed.
			if (mWifiList == null || mWifiList.size() < 1) {
				String strWifiScanNoHotspot = Wifi.this.getString(
						R.string.WIFI_scan_no_hotspot).toString();
				mMainView.setText(strWifiScanNoHotspot);
			} else {
				// Each result is listed with a number starting at 1, for example "1." followed by
				// the result's text.
				for (int i = 0; i < mWifiList.size(); i++) {
					mSb.append(new Integer(i + 1).toString() + ".");
					mSb.append(mWifiList.get(i).toString());
					mSb.append("\n");
				}

				// judge result
				for (ScanResult result : mWifiList) {
					// Any result at or above -80 passes. Each such result repeats these actions,
					// so three strong networks post timeout_exit three times; the first run
					// removes the copies still pending.
					if (result.level >= -80) {// signal level threshold
						mTestResult = true;
						mTV.setText("PASS");
						okButton.setEnabled(true);
						timeout_handler.postDelayed(timeout_exit, 1000);
					}
				}

				mMainView.setText(mSb);
			}
		}
	}

	private Handler timeout_handler = new Handler();

	/**
	 * Finishes with 1 one second after a pass, unless HandTest or HandTestAgain reports
	 * mIsRunning; in that case the user must press OK.
	 */
	private Runnable timeout_exit = new Runnable() {
		public void run() {
			timeout_handler.removeCallbacks(timeout_exit);
			Log.d(TAG, "run--now switch to judge page");
			if (mTestResult && !HandTest.mIsRunning
					&& !HandTestAgain.mIsRunning) {
				destroy(1);
			}
		}
	};

}
