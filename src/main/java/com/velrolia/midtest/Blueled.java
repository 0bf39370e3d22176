/*
 * Blinks the blue LED through sysfs brightness files so a tester can confirm it, then restores all
 * three LEDs and returns the verdict as an activity result. onCreate opens a reader and a writer
 * for the red, green and blue files and saves their brightness. Only if that succeeds does it
 * start a self-reposting 300 ms task that steps FlashLedMethod and mark init done. The buttons,
 * and a released Home key once init is done, call destroy, which releases the LEDs before
 * finishing with 1, -1 or 2. releaseLeds also runs from onDestroy but acts only the first time.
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
import android.widget.Button;
import android.widget.TextView;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Blueled extends Activity {
	
	static final String  TAG = "Midtest";

	private FileReader mGreenReader = null;
	private FileWriter mGreenWriter = null;
	private FileReader mRedReader = null;
	private FileWriter mRedWriter = null;
	private FileReader mBlueReader = null;
	private FileWriter mBlueWriter = null;
	
	/**
	 * Static, so it is shared by all instances and keeps its phase across launches; a new launch
	 * may start with the LED either off or on.
	 */
	private static int mCount = 0;
	private int mGreenvalue;
	private int mRedvalue;
	private int mBluevalue;
	/**
	 * Set only after the files opened and blinking started; until then Home is swallowed without
	 * closing the screen.
	 */
	private boolean mInitOver;
	/**
	 * Guards releaseLeds so that destroy followed by onDestroy restores and closes the files only
	 * once.
	 */
	private boolean mReleased;

	private TextView	mTextView;
	private TextView	mtv;
	
	private final String greenfileName = "/sys/class/leds/green/brightness";
	private final String redfileName = "/sys/class/leds/red/brightness";
	private final String bluefileName = "/sys/class/leds/blue/brightness";
	
	private Handler handler = new Handler(); 

	 
	/**
	 * The first open or read that throws stops the sequence and returns false. Objects opened
	 * before the failure stay in the fields and are closed later by releaseLeds.
	 */
	boolean prepareFileAccess() {
		boolean result = true;
		try {
			mGreenReader = new FileReader(greenfileName);
			mGreenWriter = new FileWriter(greenfileName);
			mRedReader = new FileReader(redfileName);
			mRedWriter = new FileWriter(redfileName);
			mBlueReader = new FileReader(bluefileName);
			mBlueWriter = new FileWriter(bluefileName);

			// Remember the current brightness so it can be restored afterwards
			mRedvalue = Led.readValue(mRedReader);
			// readValue parses the whole brightness number, and RestoreLedValue writes it back as
			// text.
			mGreenvalue = Led.readValue(mGreenReader);
			mBluevalue = Led.readValue(mBlueReader);
			Log.d(TAG, "red value = " + mRedvalue +"  Green value = " + mGreenvalue+"  Blue value = " + mBluevalue+"\n");
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Writes each saved value back as decimal text, e.g. 255 becomes "255". Each writer has its
	 * own try, so a failure on one still lets the others restore, and writers left null by a
	 * failed open are skipped.
	 */
	private void RestoreLedValue(){
		
		if(mGreenWriter != null)
		{		
			try {
				mGreenWriter.write(String.valueOf(mGreenvalue));
				mGreenWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
	                
	    }
		
    	if(mRedWriter != null)
		{		
			try {
				mRedWriter.write(String.valueOf(mRedvalue));
				mRedWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
	                
	    }

    	if(mBlueWriter != null)
		{		
			try{
				mBlueWriter.write(String.valueOf(mBluevalue));
				mBlueWriter.flush();
			}catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}		

	/**
	 * Writes the single character '1' or '0'. The flush pushes it through the writer's buffer at
	 * once, so the LED changes on this step rather than at close. A null writer means nothing is
	 * written; the green and blue methods follow the same rules.
	 */
	private void RedLedControl(boolean res)
	{
		if(mRedWriter != null)
		{		
			try{
				if(res) {
	                mRedWriter.write('1');
	            }
	            else {
	                mRedWriter.write('0');
	            }
				mRedWriter.flush();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		
	}

	private void GreenLedControl(boolean res)
	{
		if(mGreenWriter != null)
		{		
			try{
				
	            if(res) {
	                mGreenWriter.write('1');
	            }
	            else {
	                mGreenWriter.write('0');
	            }
				mGreenWriter.flush();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		
	}

	
	private void BlueLedControl(boolean res)
	{
		if(mBlueWriter != null)
		{		
			try {
				
				if(res) {
	                mBlueWriter.write('1');
	            }
	            else {
	                mBlueWriter.write('0');
	            }
				mBlueWriter.flush();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		
	}

	/**
	 * Each run steps one phase and reposts itself 300 ms later, and it keeps going until
	 * releaseLeds removes it. With one phase per run, blue is on for 300 ms and off for 300 ms.
	 */
	private	Runnable	ledblink = new Runnable() {
											public  void run() {
												FlashLedMethod();
												handler.postDelayed(ledblink, 300);
											}
										};
	


	// Toggles the blue LED on and off, keeping red and green off
	private void FlashLedMethod()
	{
		// Trace: mCount 0 turns all three off and becomes 1; mCount 1 turns blue on, becomes 2 and
		// wraps to 0.
		switch (mCount) 
		{
			case 0:
					RedLedControl(false);
					GreenLedControl(false);	
					BlueLedControl(false);
				break;

			case 1:
					RedLedControl(false);
					GreenLedControl(false);	
					BlueLedControl(true);
				break;

			default:
				// -1 is chosen so that the increment below brings the counter back to 0.
				mCount = -1;
			break;
		}
		
		mCount++;
		if (mCount > 1) {
			mCount = 0;
		}
		
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			destroy(1);
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) 
		{
			destroy(-1);
		}
	};

	/**
	 * Callbacks are removed first so no blink step writes after the saved values are restored or
	 * the files are closed.
	 */
	private void releaseLeds()
	{
		if (mReleased) {
			return;
		}
		mReleased = true;
		handler.removeCallbacks(ledblink);

		RestoreLedValue();
		
		// Closing comes after RestoreLedValue has flushed the saved values, so the restored
		// brightness is written before the writers go.
		try{
			if(mGreenReader!=null)
			{
				mGreenReader.close();
			}

			if(mGreenWriter!=null)
			{
				mGreenWriter.close();
			}

			if(mRedReader!=null)
			{
				mRedReader.close();
			}

			if(mRedWriter!=null)
			{
				mRedWriter.close();
			}

			if(mBlueReader!=null)
			{
				mBlueReader.close();
			}

			if(mBlueWriter!=null)
			{
				mBlueWriter.close();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void destroy(int res) 
	{
		// The LEDs are restored before the result is set and the activity finishes.
		releaseLeds();
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);

		mTextView = (TextView) findViewById(R.id.test);
		mtv= (TextView) findViewById(R.id.testinfo);
		mTextView.setText(getString(R.string.blueledtest).toString());
		mTextView.setTextColor(Color.parseColor("#0000FF"));
		mtv.setText(getString(R.string.blueledblink).toString());

		Button local_ok_button = (Button)findViewById(R.id.ok_button);
    	Button local_error_button = (Button)findViewById(R.id.error_button);
    	local_ok_button.setOnClickListener(listener);
    	local_error_button.setOnClickListener(listener2);

		// On failure the title shows the error text and no blinking starts. mInitOver stays false,
		// but both buttons still work.
		if (!prepareFileAccess()) {
				Log.e(TAG, "can't access file\n");
				mTextView.setText(getString(R.string.openfail).toString());
		} else {
				 handler.postDelayed(ledblink, 300);
	             mInitOver = true;
		}
		
	}
	
	
	protected void onResume() 
	{
		super.onResume();
	
	}

	protected void onPause() 
	{
		super.onPause();
	}

	protected void onDestroy() 
	{
		// Covers exits that do not pass through destroy; after destroy, mReleased makes this call
		// return at once.
		releaseLeds();
		super.onDestroy();
	}

	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		boolean consumed = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			break;
		case KeyEvent.KEYCODE_HOME:
			// Home closes the screen only after init succeeded; otherwise it is swallowed and the
			// tester must use a button.
			if (event.getAction() == KeyEvent.ACTION_UP && mInitOver) {
				destroy(2);
			}
			break;
		default:
			consumed = super.dispatchKeyEvent(event);
			break;
		}
		return consumed;
	}
}
