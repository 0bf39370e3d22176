/*
 * Runs an on-device GPS check. onCreate holds a full wake lock, registers a location listener and
 * a GPS status listener, and posts a 40-second timeout. Each satellite-status event redraws the
 * per-satellite list; on a pass it cancels the timeout and schedules timeout_exit. The timeout
 * only replaces the result text, so a pass that comes after it still finishes the test. destroy
 * cancels both runnables and unregisters both listeners before setting the result, and onDestroy
 * repeats the unregistering and releases the wake lock.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * GPS factory test. It passes once any satellite reports SNR above 32, which enables OK and
 * finishes with 1 two seconds later. Otherwise the result code comes from the OK (1) or error (-1)
 * button, or Home (2).
 */
public class GpsAuto extends Activity {

	private final String TAG = "midtest-gps";
	private LocationManager mGPSManager = null;
	GpsStatus mGpsStatus;
	/**
	 * Number of satellites in the latest status event whose SNR is above 32; it is reset at the
	 * start of each event, so it never carries over between events.
	 */
	private int count = 0;
	/**
	 * Becomes true on the first passing event and is never set back to false after onCreate;
	 * timeout_exit reads it to decide whether to finish.
	 */
	private boolean mTestResult = false;
	PowerManager.WakeLock mWakeLock = null;
	PowerManager mPM;
	/**
	 * After this delay, task only shows the timeout text; the listeners stay registered and
	 * scanning continues.
	 */
	private final int TIMEOUT = 40 * 1000; // 40 seconds
	private final int TIME_EXIT = 2 * 1000; // 2 seconds
	private TextView mMainView, mInfo, mResult;
	/**
	 * Progress log for mInfo; each step appends a line and re-sets the whole text, so earlier
	 * lines stay visible.
	 */
	StringBuilder mGlobal_sb = new StringBuilder();
	Button local_ok_button;

	GpsStatus.Listener mReceiverGPS = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {

			Log.d(TAG, "onGpsStatusChanged");
			// Fetched again on every event; with a null argument the manager returns a new
			// GpsStatus object.
			mGpsStatus = mGPSManager.getGpsStatus(null);
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				mGpsStatus.getTimeToFirstFix();
				Log.d(TAG, "GPS_EVENT_FIRST_FIX");
				break;

			case GpsStatus.GPS_EVENT_STARTED:
				Log.d(TAG, "GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.d(TAG, "GPS_EVENT_STOPPED");
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Log.d(TAG, "GPS_EVENT_SATELLITE_STATUS");
				StringBuilder sb = new StringBuilder();
				int maxs = mGpsStatus.getMaxSatellites();
				sb.append(new Integer(maxs).toString());
				Iterable<GpsSatellite> allSV = mGpsStatus.getSatellites();
				count = 0;
				for (GpsSatellite satellite : allSV) {
					sb.append(new Integer(satellite.getPrn()).toString() + "------");
					sb.append(new Float(satellite.getSnr()).toString());

					// The comparison is strictly greater, so a satellite reporting exactly 32.0
					// does not count.
					if (satellite.getSnr() > 32) {
						count = count + 1;
					}
					sb.append("\n");
				}

				mMainView.setText(sb);
				// This branch runs again on every later passing event, and each run posts another
				// timeout_exit; the first one to fire calls destroy, whose removeCallbacks drops
				// the rest.
				if (count >= 1) {
					local_ok_button.setEnabled(true);
					mTestResult = true;

					mResult.setText(getString(R.string.GPS_test_ok).toString());
					// Stops the pending timeout text from overwriting the pass message.
					mHandler.removeCallbacks(task);
					timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
				}
				break;
			default:
				break;
			}

		}
	};

	private Handler timeout_handler = new Handler();
	/**
	 * Finishes with 1 when mTestResult is true; when it is false it returns without doing
	 * anything, so the test stays open.
	 */
	private Runnable timeout_exit = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			boolean passed = mTestResult;
			if (passed) {
				destroy(1);
			}
		}
	};
	private Handler mHandler = new Handler();
	/**
	 * Only changes the result text; it neither finishes the activity nor stops listening, so a
	 * later pass still works.
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {
			String mTimeout = getString(R.string.GPS_scan_timeout).toString();
			mResult.setText(mTimeout);
		}
	};
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged");
			if (location != null) {
				Log.i(TAG, "Location changed : Lat: "
						+ location.getLatitude() + " Lng: "
						+ location.getLongitude());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			mGlobal_sb.append(getString(R.string.GPS_provider_disabled).toString());
			mGlobal_sb.append("\n");
			mInfo.setText(mGlobal_sb);
			Log.i(TAG, "DISABLED");
			// Writes the secure setting to turn the GPS provider back on after it is switched off
			// during the test.
			Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, true);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "ENABLED");
			mGlobal_sb.append(getString(R.string.GPS_provider_enabled).toString());
			mGlobal_sb.append("\n");
			mInfo.setText(mGlobal_sb);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG, "ONSTATUSCHANGED");
		}

	};

	/**
	 * Shared exit for the buttons, Home and timeout_exit. The runnables are cancelled first so
	 * none fires after finish; the wake lock is left for onDestroy to release.
	 */
	private void destroy(int res) {
		timeout_handler.removeCallbacks(timeout_exit);
		mHandler.removeCallbacks(task);
		mGPSManager.removeGpsStatusListener(mReceiverGPS);
		mGPSManager.removeUpdates(locationListener);
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps);
		mMainView = (TextView) findViewById(R.id.main_textview);
		mInfo = (TextView) findViewById(R.id.info);
		mResult = (TextView) findViewById(R.id.result);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroy(1);
			}
		});
		local_ok_button.setEnabled(false);

		local_error_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destroy(-1);
			}

		});
		mPM = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU on for the whole test; onDestroy releases it.
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Gps");
		mWakeLock.acquire();
		mTestResult = false;
		mGlobal_sb.append(getString(R.string.gps_test).toString());
		mGlobal_sb.append("\n");
		mGlobal_sb.append(getString(R.string.start_get_service).toString());
		mGlobal_sb.append("\n");
		mInfo.setText(mGlobal_sb);
		Log.d(TAG, "before gps manager");
		mGPSManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mGlobal_sb.append(getString(R.string.register_listener).toString());
		mGlobal_sb.append("\n");
		mInfo.setText(mGlobal_sb);
		// Uses a 1000 ms minimum interval and a 0 m minimum distance; this request keeps the GPS
		// provider running so that status events keep arriving.
		mGPSManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 1000, 0,
				locationListener);
		mGlobal_sb.append(getString(R.string.add_gps_status_listener).toString());
		mGlobal_sb.append("\n");
		mInfo.setText(mGlobal_sb);
		mGPSManager.addGpsStatusListener(mReceiverGPS);
		// Only reports the provider state; nothing here turns a disabled provider on.
		boolean enabled = mGPSManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (enabled) {
			mGlobal_sb.append(getString(R.string.GPS_provider_enabled).toString());
			mGlobal_sb.append("\n");
			mInfo.setText(mGlobal_sb);
			Log.d(TAG, "provider is enabled");
		} else {
			mGlobal_sb.append(getString(R.string.GPS_provider_disabled).toString());
			mGlobal_sb.append("\n");
			mInfo.setText(mGlobal_sb);
			Log.d(TAG, "provider is disabled");
		}
		mHandler.postDelayed(task, TIMEOUT);
	}

	@Override
	public void onDestroy() {
		mGPSManager.removeGpsStatusListener(mReceiverGPS);
		mGPSManager.removeUpdates(locationListener);
		mWakeLock.release();
		Log.d(TAG, "this is onDestroy");
		super.onDestroy();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		switch (keyCode) {
		// These keys are consumed on both down and up, so none of them can leave the test.
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_BACK:
			return true;

		case KeyEvent.KEYCODE_HOME:
			// Acting only on ACTION_UP means one Home press finishes once, with result 2.
			if (keyEvent.getAction() == KeyEvent.ACTION_UP)
				destroy(2);
			return true;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		// Keys not listed above take normal dispatch.
		return super.dispatchKeyEvent(keyEvent);

	}
}
