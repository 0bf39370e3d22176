/*
 * Runs a vibration-only test. onResume starts a repeating vibration pattern, and the OK or error
 * button cancels it and finishes with result 1 or -1. HOME finishes with result 2, and the other
 * listed keys are consumed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Motor1 extends Activity
{
	static final String TAG = "Midtest";
	private TextView mTextView;
	Vibrator mVibrator;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motor1);

		mTextView = (TextView) findViewById(R.id.main_textview);
		

		Button local_ok_button		= (Button)this.findViewById(R.id.ok_button);
		Button local_error_button	= (Button)this.findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	
	
	View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			destroy(1);	// result for OK
			
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			destroy(-1);	// result for ERROR
		}
	};

	/**
	 * Cancels first so the vibration does not outlast the finished screen.
	 */
	private void destroy(int res)
	{
	
		mVibrator.cancel();

    	Intent mIntent =new Intent();
		setResult(res,mIntent);
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Started again on every resume and looped by repeat index 1, so it runs until destroy
		// cancels it.
		mVibrator.vibrate(new long[]{100, 300, 150, 400}, 1);
	}

	public boolean dispatchKeyEvent(android.view.KeyEvent event)
	{
		switch (event.getKeyCode())
		{
		// Finishes with result 2, then falls into the shared return true, so the event is still
		// consumed.
		case KeyEvent.KEYCODE_HOME:
		      destroy(2); // result for HOME
		
		
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:		
			return true;
		}
		return super.dispatchKeyEvent(event);
	} 

}
