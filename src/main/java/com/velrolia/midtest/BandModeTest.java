/*
 * Runs one radio band-mode check and reports the outcome as an activity result. onCreate first
 * lets the subclass call setXmlId and setTestId through presetXmlId and presetTestId. readTest
 * then scans that XML resource for the bandmode entry with the test id and fills mName and mBand.
 * When a band is found, the default phone is asked to set it and answers through mHandler with
 * EVENT_SET_BAND. Only an answer without an exception shows PASS and enables OK; OK ends the
 * screen with 1, Error with -1.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

/**
 * Base of the band-mode tests. A subclass names the XML list of band modes and the test id to run;
 * the test sets the radio band mode of that entry and shows whether the radio took it. OK returns
 * 1, Error -1.
 */
public abstract class BandModeTest extends Activity {
	private final String TAG = "BandModeTest";
	private static final int EVENT_SET_BAND = 1;
	private int mXmlId;
	private int mTestId;
	private String mName;
	/**
	 * -1 means no usable entry. readTest overwrites it only on a matching tag, and a match without
	 * a band attribute also yields -1, so onCreate shows FAIL and never calls the radio.
	 */
	private int mBand = -1;
	private TextView mMainView;
	private Button mOkButton;

	protected abstract void presetXmlId();

	protected abstract void presetTestId();

	protected void setXmlId(int xmlResId) {
		mXmlId = xmlResId;
	}

	protected void setTestId(int id) {
		mTestId = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);
		// Both presets must run before readTest, which reads mXmlId and mTestId; with neither set,
		// both stay 0.
		presetXmlId();
		presetTestId();
		TextView title = (TextView) findViewById(R.id.test);
		title.setText(getString(R.string.radio_info_band_label));
		title.setTextColor(Color.RED);
		mMainView = (TextView) findViewById(R.id.testinfo);
		mOkButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				destroy(1);
			}
		});
		errorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				destroy(-1);
			}
		});
		// OK stays off until mHandler sees the band accepted. Error is left on, so a missing or
		// failed test can still be closed.
		mOkButton.setEnabled(false);
		readTest();
		if (mBand < 0) {
			mMainView.setText("FAIL\nNo band mode test " + mTestId);
			return;
		}
		mMainView.setText(mName + "\n");
		Phone phone = PhoneFactory.getDefaultPhone();
		phone.setBandMode(mBand, mHandler.obtainMessage(EVENT_SET_BAND));
	}

	/** Finds the entry of the list whose id is the test id. */
	private void readTest() {
		XmlResourceParser xrp = getResources().getXml(mXmlId);
		try {
			// A match does not end the loop: the scan runs to END_DOCUMENT, so when two entries
			// share the id, the later one's name and band are kept. A parse exception keeps
			// whatever was read before it.
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG && xrp.getName().equals("bandmode")
						&& xrp.getAttributeIntValue(null, "id", -1) == mTestId) {
					mName = xrp.getAttributeValue(null, "name");
					mBand = xrp.getAttributeIntValue(null, "band", -1);
				}
				xrp.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "readTest " + e);
		} finally {
			xrp.close();
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == EVENT_SET_BAND) {
				AsyncResult ar = (AsyncResult) msg.obj;
				// The phone fills AsyncResult.exception when setBandMode failed. On FAIL, OK stays
				// disabled, so only Error closes the screen.
				if (ar.exception == null) {
					mMainView.setText("PASS\n" + mName + "\n");
					mOkButton.setEnabled(true);
				} else {
					Log.e(TAG, "setBandMode " + ar.exception);
					mMainView.setText("FAIL\n" + mName + "\n");
				}
			}
		}
	};

	private void destroy(int res) {
		setResult(res, new android.content.Intent());
		finish();
	}
}
