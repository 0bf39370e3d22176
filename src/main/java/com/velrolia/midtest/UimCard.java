/*
 * Checks whether the phone reports a network operator name. It shows PASS with the operator name
 * and network type, or FAIL with an unregistered message. The check runs once in onCreate and
 * decides whether the ok button is enabled. The buttons and a HOME release end the activity
 * through destroy with result 1, -1 or 2.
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

public class UimCard extends Activity {

	private final String TAG = "UimCard";
	Button local_ok_button;
	private TextView mMainView;
	private boolean mResult = false;
	StringBuilder sb = new StringBuilder();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);

		// set main view
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);

		TV.setText(getString(R.string.Uim).toString());
		TV.setTextColor(Color.RED);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		TelephonyManager mtm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The name counts as missing if getNetworkOperatorName returns null or the literal text
		// "null", or if getNetworkOperatorNameGemini(0) is empty. The null test comes first, so
		// the later calls on that name are skipped when it is null.
		if (mtm.getNetworkOperatorName() == null
				|| mtm.getNetworkOperatorNameGemini(0).toString().length() == 0
				|| mtm.getNetworkOperatorName().equals("null")) {
			sb.append("FAIL\n");
			sb.append(getString(R.string.UIM_unregistered).toString() + "\n");

			mMainView.setText(sb);
			// Disabled on FAIL, so only the error button or a HOME release can close this screen,
			// since Back is consumed.
			local_ok_button.setEnabled(false);
		} else {
			sb.append("PASS\n");
			sb.append(getString(R.string.networkname).toString()
					+ mtm.getNetworkOperatorName() + "\n");
			sb.append(getString(R.string.networktype).toString()
					+ mtm.getNetworkTypeName() + "\n");

			mMainView.setText(sb);
			local_ok_button.setEnabled(true);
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

	/**
	 * Result codes match the other test screens: 1 from the ok button, -1 from the error button, 2
	 * from a HOME release.
	 */
	private void destroy(int res) {

		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		// HOME has no return, so it falls through to return true: the key is consumed on both down
		// and up, and only the up event finishes the activity.
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.d(TAG, "destroy 2");
				destroy(2);
			}
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
			return true;

		default: {
			return super.dispatchKeyEvent(event);
		}

		}
	}
}
