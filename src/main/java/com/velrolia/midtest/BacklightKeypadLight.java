/*
 * Tests the screen backlight and the keypad button light together while the operator answers with
 * OK (result 1) or Error (result -1). A handler on the UI thread toggles the button light every
 * 500 ms, and a worker thread started with the preview surface dims the backlight to 30 and raises
 * it to 255 four times through BacklightControl. BacklightControl writes the level to the sysfs
 * brightness file when onCreate managed to open it and uses PowerManager otherwise. destroy stops
 * the toggling, sets mExitFlag, restores full brightness and turns the button light off; onDestroy
 * closes the file.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;

public class BacklightKeypadLight extends Activity implements SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView mSurfaceView = null;
	private Button local_ok_button = null;
	private Button local_error_button = null;
	private TextView mInfo = null;
	private TextView mTestAgain = null;
	PowerManager mPM;
	private static final String TAG = "Midtest-Backlighttest";
	private boolean TestOver;
	private boolean mExitFlag = false;
	/**
	 * Which state the next task run sets: true turns the button light on, and the run then flips
	 * it.
	 */
	private boolean flag = true;
	private FileWriter mBacklightWriter = null;
	private final String BacklightfileName = "/sys/class/leds/lcd-backlight/brightness";
	private Handler handler = new Handler();
	// Toggles the keypad light every half second
	private Runnable task = new Runnable() {
		// With flag starting true and the first run at 1 s, the light goes on at 1.0 s, off at 1.5
		// s, on at 2.0 s, and so on until destroy or onDestroy removes the callback.
		public void run() {
			if (flag == true) {
				try {
					mPM.setButtonLight(true);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				flag = false;
			} 
			else {
				try {
					mPM.setButtonLight(false);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				flag = true;
			}
			handler.postDelayed(this, 500); // 0.5s
		}
	};
	
	private Handler timeout_handler = new Handler();
	private Runnable show_info = new Runnable() {
		public void run() {
			mInfo.setText("Fail: Cannot set backlight brightness as no permission");
		}
	};
	
	/**
	 * Removing the task first stops the toggle from turning the button light back on after it is
	 * switched off below.
	 */
	private void destroy(int res) {
		handler.removeCallbacks(task);
		mExitFlag = true;
		BacklightControl(true);
		try {
			mPM.setButtonLight(false);
		} catch (Exception e) {
		 	Log.e(TAG, e.toString());
		}
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		this.finish();
	}
	
	/**
	 * Leaves mBacklightWriter null when the file cannot be opened, for example without write
	 * access, which sends BacklightControl down its PowerManager path.
	 */
	boolean prepareFileAccess() {
		Log.v("","testershanshuo7");
		try {
			Log.v("","testershanshuo8");
			mBacklightWriter =new FileWriter(BacklightfileName);
			Log.v("","testershanshuo9");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	// Writes the brightness to the sysfs file when it is open, otherwise goes through PowerManager
	private synchronized void BacklightControl(boolean flag) {
		// Here flag is the parameter, true meaning full brightness 255 and false meaning 30; it
		// hides the field of the same name.
		Log.v("","testershanshuo4");
		// Once the activity is exiting, the backlight is not dimmed again.
		if (!flag && mExitFlag) {
			return;
		}
		if (mBacklightWriter != null) {
			Log.v("","testershanshuo5");
			try {
				Log.v("","testershanshuo6");
				if(true == flag) {
					mBacklightWriter.write("255");
				} else {
					mBacklightWriter.write("30");
				}
				// Flushing pushes each value to the file at once instead of leaving it in the
				// writer's buffer.
				mBacklightWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			if(true == flag) {
				mPM.setBacklightBrightness(255);
			} else {
				mPM.setBacklightBrightness(30);
			}
		}
	}
	
	 /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backlight);
	
		mInfo = (TextView) this.findViewById(R.id.info);
		mInfo.setText(getString(R.string.attention_backlight_blink).toString());
		mTestAgain = (TextView) this.findViewById(R.id.testagain);
		local_ok_button = (Button) this.findViewById(R.id.ok_button);
		local_error_button = (Button) this.findViewById(R.id.error_button);
	
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		TestOver = false;
		mExitFlag = false;
		
		prepareFileAccess();
		
		mPM =(PowerManager)getSystemService(Context.POWER_SERVICE);
		try {
			// Starting with the button light off matches the field flag being true, so the first
			// toggle turns it on.
			mPM.setButtonLight(false);
		} catch (Exception e) {
		 	Log.e(TAG, e.toString());
		}
		
		handler.postDelayed(task, 1000); // 1 second
		
		mSurfaceView = (SurfaceView) findViewById(R.id.backlight_preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(task);
		// Closes the file under the same lock as BacklightControl, so a close cannot land in the
		// middle of a write.
		synchronized (this) {
			if (mBacklightWriter != null) {
				try {
					mBacklightWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.onDestroy();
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
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceHolder = holder;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		new Thread(new MyThread()).start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		int k = event.getKeyCode();
		switch (k) {
			case KeyEvent.KEYCODE_HOME:
				// Home counts only after the blink thread has ended; earlier Home key-ups are
				// swallowed, as are the other listed keys.
				if (event.getAction() == KeyEvent.ACTION_UP && TestOver == true) {
					Log.d(TAG, "destroy 2");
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

	// Blinks the backlight four times, stopping early when the activity exits
	class MyThread implements Runnable {
		void BacklightDelay() {
			try {
				Thread.sleep(300); // 300ms
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}

		/**
		 * Four rounds of 30 then 255, 300 ms each, last about 2400 ms and end at full brightness;
		 * the exit check before dimming is repeated inside BacklightControl under its lock.
		 */
		public void run() {
			PowerManager mPM =(PowerManager)getSystemService(Context.POWER_SERVICE);
			Log.v("","testershanshuo1");
			for (int i = 0; i < 4; i++) {
				try {
					Log.v("","testershanshuo2:"+mExitFlag);
					if (mExitFlag) {
						TestOver = true;
						return;
					}
					BacklightControl(false);
					BacklightDelay();
					Log.v("","testershanshuo3:"+mExitFlag);
					if (mExitFlag) {
						TestOver = true;
						return;
					}
					BacklightControl(true);
					BacklightDelay();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					timeout_handler.postDelayed(show_info, 100);
					TestOver = true;
					break;
				}
			}
			TestOver = true;
		}
	}
}
