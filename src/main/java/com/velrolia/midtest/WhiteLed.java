/*
 * Blinks an LED through its sysfs brightness file while a test screen waits for a verdict, then
 * returns the verdict as the activity result. onCreate opens the file, saves its current value and
 * starts a 300 ms repeating task that switches the LED off and on. The OK and error buttons and
 * the HOME key all end through destroy, which stops the task, writes the saved value back and
 * closes the file.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class WhiteLed extends Activity {
	private FileReader mRedReader = null;
	private FileWriter mRedWriter = null;
	private final String redfileName = "/sys/class/leds/red/brightness"; 
	private boolean mInitOver;
	private TextView mTextView;
	private TextView mtv;
	private int mRedvalue;
	/**
	 * Static, so a new instance resumes the off/on phase where the last one stopped.
	 */
	private static int mCount = 0;
	
	/**
	 * Both streams must open and the read must succeed; any IOException returns false, so onCreate
	 * shows the failure text and never starts blinking.
	 */
	boolean prepareFileAccess() {
		try {
			mRedReader = new FileReader(redfileName);
			mRedWriter = new FileWriter(redfileName);
			// Reads the leading decimal digits, so a file holding "255" gives 255; the value
			// stays -1 when the file holds no digits, and RestoreLedValue then writes nothing.
			int c;
			mRedvalue = -1;
			while((c = mRedReader.read()) >= '0' && c <= '9')
				mRedvalue = (mRedvalue < 0 ? 0 : mRedvalue * 10) + (c - '0');
			Log.d("Midtest","red value = " + mRedvalue);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Writes back the value saved by prepareFileAccess; does nothing once closeFiles has set the
	 * writer to null.
	 */
	private void RestoreLedValue() {
		if(mRedWriter != null && mRedvalue >= 0) {
			try {
				mRedWriter.write(String.valueOf(mRedvalue));
				mRedWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * True writes full brightness "255"; false writes the character with code 48. Each write is
	 * flushed so the LED changes at once.
	 */
	private void RedLedControl(boolean res) {
		if(mRedWriter != null) {
			try {
				if(res)
					mRedWriter.write("255");
				else
					mRedWriter.write((int)48);
				mRedWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private Handler handler = new Handler();
	/**
	 * Reposts itself after every run, so it blinks until removeCallbacks is called in destroy or
	 * onDestroy.
	 */
	private Runnable ledblink = new Runnable() {
		public void run() {
			FlashLedMethod();
			handler.postDelayed(ledblink, 300);
		}
	};
	
	/**
	 * Trace: mCount 0 turns the LED off and becomes 1; 1 turns it on and becomes 2, which wraps to
	 * 0. Any other value becomes -1, then 0, with no write. So each state lasts 300 ms.
	 */
	private void FlashLedMethod(){
		switch(mCount) {
		case 0:
			RedLedControl(false);
			break;
		case 1:
			RedLedControl(true);
			break;
		default:
			mCount = -1;
			break;
		}
		mCount++;
		if(mCount > 1)
			mCount = 0;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led);
        mTextView = (TextView)findViewById(R.id.test);
        mtv = (TextView)findViewById(R.id.testinfo);
        mTextView.setText(getString(R.string.whiteledtest).toString());
        mTextView.setTextColor(Color.BLACK);
        mtv.setText(getString(R.string.whiteledblink).toString());
        Button local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // On failure mInitOver stays false, so HOME will not finish the activity, but the two
        // buttons still do.
        if(!prepareFileAccess()) {
        	Log.e("Midtest","can't access file\n");
        	mTextView.setText(getString(R.string.openfail).toString());
        	return;
        }
        handler.postDelayed(ledblink, (long) 300);
        mInitOver = true;
	}
	protected void onResume() {
	    super.onResume();
	}
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Repeats destroy's cleanup for exits that bypass it; after destroy has run, both writer
	 * checks see null and skip.
	 */
	protected void onDestroy() {
		handler.removeCallbacks(ledblink);
		RestoreLedValue();
		closeFiles();
		super.onDestroy();
	}
	/**
	 * Each stream is closed in its own try, so a failure closing the reader still lets the writer
	 * close.
	 */
	private void closeFiles() {
		try {
			if(mRedReader != null) {
				mRedReader.close();
				mRedReader = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if(mRedWriter != null) {
				mRedWriter.close();
				mRedWriter = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};
	OnClickListener listener2 = new OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};
	
	/**
	 * HOME ends the test with result 2 only once setup has finished. The listed keys are
	 * swallowed, and all other keys get default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch(keyCode) {
		case KeyEvent.KEYCODE_HOME:
			if(event.getAction() == KeyEvent.ACTION_UP) {
				if(mInitOver)
					destroy(2);
			}
			// falls through: the key is consumed either way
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
			return super.dispatchKeyEvent(event);
    	}	
	}
	/**
	 * Results: 1 from the OK button, -1 from the error button, 2 from HOME.
	 */
	private void destroy(int res) {
		handler.removeCallbacks(ledblink);
		RestoreLedValue();
		closeFiles();
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}
}
