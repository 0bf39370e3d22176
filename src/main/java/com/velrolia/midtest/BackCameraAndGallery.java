/*
 * Runs the back-camera step of a test sequence by starting an external capture activity through an
 * intent action, then passing that activity's result code back to its own caller. When the static
 * mHasTested is true, the launch is skipped, and the shared timeout runnable ends the activity
 * with result -1 after TIME_WAIT. Every exit goes through destroy, which cancels any pending
 * timeout before it sets the result and finishes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class BackCameraAndGallery extends Activity {

	/**
	 * Static, so one value is shared by every instance in the process; onCreate reads it to choose
	 * between launching the camera and a delayed fail exit.
	 */
	public static boolean mHasTested = false;
	private TextView mInfo;
	private final String TAG = "Midtest-camera";
	private final int CAMERA = 22002;
	private final int TIME_EXIT = 2000;
	private Handler timeout_handler = new Handler();
	private Runnable timeout_exit = new Runnable() {
		public void run() {
			Log.d(TAG, "run--" + "20seconds exit,return fail");
			destroy(-1);
		}
	};
	private final int TIME_WAIT = 5000;
	
	/**
	 * Removing the pending timeout first stops a posted exit from running again after an exit by
	 * key or camera result.
	 */
	private void destroy(int res) {
		timeout_handler.removeCallbacks(timeout_exit);
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		this.finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "BackCamera onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		mInfo = (TextView) this.findViewById(R.id.info);
		if (mHasTested == true) {
			Log.d(TAG, "BackCamera ignore");
			timeout_handler.postDelayed(timeout_exit, TIME_WAIT);
		} 
		else {
			try {
				Log.d(TAG, "BackCamera onCreate [1]");

				Intent intent = new Intent("android.media.action.PROJECT_MODE_CAPTURE");
				Bundle bundle = new Bundle();
				bundle.putString("camera", "back");
				bundle.putBoolean("shut", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, CAMERA);	
			} 
			catch (Exception e) {
				Log.e("Midtest-Camera", e.toString());
				mInfo.setText(getString(R.string.CannotfindCamera).toString());
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
		}
	}

	/**
	 * The listed keys are consumed and ignored so they cannot leave the test; Home on key-up ends
	 * with result 2, and every other key gets normal handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		int k = event.getKeyCode();
		switch (k) {
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				destroy(2);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "BackCamera onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);

		switch (requestCode) {
		case CAMERA:
			// Results 1, -1 and 2 are passed through as they are; any other code, such as 0, shows
			// the fail text and exits with -1 after TIME_EXIT ms.
			if (resultCode == 1) {
				destroy(1);
			} else if (resultCode == -1) {
				destroy(-1);
			} else if (resultCode == 2) {
				destroy(2);
			} else {
				mInfo.setText(getString(R.string.Fail).toString());
				timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
			}
			break;
		default:
			break;
		}
	}
}
