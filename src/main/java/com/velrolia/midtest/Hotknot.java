/*
 * Runs a HotKnot transfer test. onCreate fills the input with 50 random characters, enables the
 * HotKnot adapter and registers this activity for completion callbacks. The send button wraps the
 * input text in a HotKnotMessage with a fixed MIME type. When the adapter reports completion, the
 * reason is posted to mHandler, which enables the OK button and shows a pass only for reason 0. OK
 * and error finish the activity with result 1 or -1, and without an adapter every send is refused.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mediatek.hotknot.HotKnotAdapter;
import com.mediatek.hotknot.HotKnotMessage;

import java.util.Random;

public class Hotknot extends Activity implements View.OnClickListener,HotKnotAdapter.OnHotKnotCompleteCallback, HotKnotAdapter.CreateHotKnotMessageCallback
{
	Button local_ok_button;
	
	private static final String TAG = "HotknotTest";

	private Context mContext;
	private String mMimeType = null;
	private EditText mNumData = null;
	private EditText mEditData = null;
	private HotKnotAdapter mHotKnotAdapter = null;
	
	/**
	 * The 62 characters that generateData draws from.
	 */
	private final static String STRING_TABLE = "0123456789abcdefghijklmnopqrstuvwxyz" +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	private static final int MESSAGE_SENT = 1;	
	
	private static final String NON_SUPPORT = "HotKnot is not available on this device.";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotknot_test);
		// This gives "com.velrolia.midtest.Hotknot/com.velrolia.midtest.HotknotA".
		mMimeType = "com.velrolia.midtest.Hotknot" + "/" + getClass().getName() + "A";

		TextView mAppLabel = (TextView) findViewById(R.id.appLabel);
		mAppLabel.setText(getString(R.string.hotknot_test_step1));

		((Button) findViewById(R.id.sendBtn)).setOnClickListener(this);

		mEditData = (EditText) findViewById(R.id.inputText);
		mContext = getBaseContext();
		local_ok_button = (Button) findViewById(R.id.ok_button);
		// OK stays disabled until a transfer completes with reason 0, so a pass cannot be reported
		// before one.
		local_ok_button.setEnabled(false);
		Button local_error_button=(Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		generateData();
		// A null adapter means no HotKnot support; isHotKnotSupported and onClick rely on the
		// field staying null in that case.
		mHotKnotAdapter = HotKnotAdapter.getDefaultAdapter(this);

		if(mHotKnotAdapter == null) {
			Log.d(TAG, "mHotKnotAdapter is null");
			mEditData.setText(NON_SUPPORT);
		} else {
			// Enabled here and disabled again in onDestroy.
			mHotKnotAdapter.enable();
			Log.d(TAG, "Get HotKnot Adapter");

			// Register HotKnot complete callback 
			mHotKnotAdapter.setOnHotKnotCompleteCallback(this, this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mHotKnotAdapter != null)
			mHotKnotAdapter.disable();
	}
 
	boolean isHotKnotSupported() {
	    return (mHotKnotAdapter != null);
	}
	

	@Override
	public void onClick(View view)
	{
		// With no adapter, every click is refused with a toast and a label change before the
		// button id is checked.
		if (!isHotKnotSupported()) 
		{
			Toast.makeText(
				mContext, NON_SUPPORT, Toast.LENGTH_SHORT).show();
			TextView mAppLabel = (TextView) findViewById(R.id.appLabel);
			mAppLabel.setText(getString(R.string.hotknot_not_available));
			return;
		}

		int id = view.getId();
		switch(id)
		{
		case R.id.sendBtn:

			TextView mAppLabel = (TextView) findViewById(R.id.appLabel);
			mAppLabel.setText(getString(R.string.hotknot_test_step2));

			sendData();
			break;

		default:
			Log.e(TAG, "No match button id");
	  		return;
		}
	}
	
									
	/**
	 * Result 1 reports a pass to the caller; listener2 below reports -1.
	 */
	View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	
	View.OnClickListener listener2=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};
	

	/**
	 * Sends the text as bytes in the platform default charset. It needs a non-null adapter, which
	 * onClick checks before calling it.
	 */
	public void sendData() 
	{
		// Get data from EditText
		String data = mEditData.getText().toString();
		Log.d(TAG, "sendData:" + data);

		// Drop the message callback so the fixed message below is sent
		mHotKnotAdapter.setHotKnotMessageCallback(null, this);

		// Set HotKnot Message
		mHotKnotAdapter.setHotKnotMessage(
					new HotKnotMessage(mMimeType, data.getBytes()),
					this);

		// Register HotKnot complete callback for sender activity
		mHotKnotAdapter.setOnHotKnotCompleteCallback(this, this);
	}

	/**
	 * Alternative to sendData: the adapter obtains its message from createHotKnotMessage instead
	 * of a fixed message.
	 */
	public void sendCbData()
	{
		// Let createHotKnotMessage() supply the message
		mHotKnotAdapter.setHotKnotMessageCallback(this, this);

		// Report the end of the exchange through onHotKnotComplete()
		mHotKnotAdapter.setOnHotKnotCompleteCallback(this, this);
	}
	
	/**
	 * Clears the input and unregisters the message, the message callback, the completion callback
	 * and the beam URIs from the adapter.
	 */
	public void resetData()
	{
		Log.d(TAG,"resetData callback");
		mEditData.setText("");
	
		mHotKnotAdapter.setHotKnotMessage(null, this);
		mHotKnotAdapter.setHotKnotMessageCallback(null,this);
		mHotKnotAdapter.setOnHotKnotCompleteCallback(null, this);
	
		mHotKnotAdapter.setHotKnotBeamUrisCallback(null, this);
		mHotKnotAdapter.setHotKnotBeamUris(null, this);
	}
	public void generateData()
	{
		Random r = new Random();
		// Fixed at 50, so each call yields 50 characters, each picked uniformly from STRING_TABLE.
		int totalNum = 50;
 
		if (totalNum > 1024 || totalNum < 0) 
		{
			Toast.makeText(mContext, "The size of content is not in range (0-1024)", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "The size of content is not in range (0-1024)");
			return;
		}

		StringBuffer str = new StringBuffer("");
		for (int i = 0; i < totalNum; i++) {
			str.append(STRING_TABLE.charAt(r.nextInt(STRING_TABLE.length())));
		}

		mEditData.setText(str.toString());
	}

	//create HotKnot message
	public HotKnotMessage createHotKnotMessage() {
		Log.d(TAG,"createHotKnotMessage");
		Time time = new Time();
		time.setToNow();
		// The text carries the current time, e.g. "Beam Time: 14:05:09" at 2:05:09 PM, and uses
		// the same MIME type as sendData.
		final String text = ("Beam me up!\n\n" +
				"Beam Time: " + time.format("%H:%M:%S"));

		HotKnotMessage msg = new HotKnotMessage(
				mMimeType,
				text.getBytes());
		return msg;
	}

	/**
	 * May run on whatever thread the adapter uses, so the reason is handed to mHandler instead of
	 * touching views here.
	 */
	public void onHotKnotComplete(int reason) {
		Log.d(TAG, "onHotKnotComplete:" + reason);
		Message msg = mHandler.obtainMessage();
		msg.what = MESSAGE_SENT;		
		msg.arg1 = reason;

		mHandler.sendMessage(msg);
	}

	/**
	 * Created during activity construction, so it handles messages on that thread's looper, where
	 * the view updates are made.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_SENT:
				int reason = msg.arg1;
				// 0 means the exchange succeeded
				if (reason == 0) {
					local_ok_button.setEnabled(true);
					TextView mAppLabel = (TextView) findViewById(R.id.appLabel);
					mAppLabel.setText(getString(R.string.hotknot_test_pass));
				} else {
					TextView mAppLabel = (TextView) findViewById(R.id.appLabel);
					mAppLabel.setText(getString(R.string.hotknot_test_fail));
				}
				break;
			}
		}
	};

	/**
	 * Sets result code 1 for OK or -1 for error with an empty intent; HardwareTest's
	 * onActivityResult does not read it.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}
}
