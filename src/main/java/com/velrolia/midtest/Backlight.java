/*
 * Blinks the screen backlight so an operator can judge it and answer with the OK (result 1) or
 * Error (result -1) button. A worker thread, started when the preview surface is created, sets
 * brightness to 0 and 255 in turn, while the activity exits through destroy, which restores
 * brightness 100. The two sides share mExitFlag and TestOver and lock on the activity, so the
 * worker checks the flag and writes brightness in one step and cannot undo the restore.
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

public class Backlight extends Activity implements SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView mSurfaceView = null;
	private Button local_ok_button = null;
	private Button local_error_button = null;
	private TextView mInfo = null;
	private TextView mTestAgain = null;
	private static final String TAG = "Midtest-Backlighttest";
	/**
	 * Volatile because the worker writes it and the UI thread reads it in dispatchKeyEvent.
	 */
	private volatile boolean TestOver;
	private volatile boolean mExitFlag = false;
	
	private Handler timeout_handler = new Handler();
	/**
	 * Posted by the worker through a handler made on the UI thread, so setText runs on the UI
	 * thread.
	 */
	private Runnable show_info = new Runnable() {
		public void run() {
			mInfo.setText("Fail: Cannot set backlight brightness as no permission");
		}
	};
	
	private void destroy(int res) {
		synchronized (this) {
			mExitFlag = true;
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			pm.setBacklightBrightness(100);
		}
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		this.finish();
	}
	
	 /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backlight);
		
		mInfo = (TextView) this.findViewById(R.id.info);
		mTestAgain = (TextView) this.findViewById(R.id.testagain);
		local_ok_button = (Button) this.findViewById(R.id.ok_button);
		local_error_button = (Button) this.findViewById(R.id.error_button);
		
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		TestOver = false;
		mExitFlag = false;
		mSurfaceView = (SurfaceView) findViewById(R.id.backlight_preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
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
	
	/**
	 * Starts a fresh blink thread each time the surface is created, so blinking waits until the
	 * preview surface exists.
	 */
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
				// Home counts only after the blink thread has finished or stopped; before that, a
				// Home key-up is swallowed.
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
		 * Four rounds of dark then full brightness, 300 ms each, take about 4 × 600 = 2400 ms and
		 * end at 255; the lock covers only the check and the write, not the sleep, so destroy
		 * waits at most for one brightness call.
		 */
		public void run() {
			PowerManager mPM =(PowerManager)getSystemService(Context.POWER_SERVICE);
			for (int i = 0; i < 4; i++) {
				try {
					synchronized (Backlight.this) {
						if (mExitFlag) {
							TestOver = true;
							return;
						}
						mPM.setBacklightBrightness(0);
					}
					BacklightDelay();
					synchronized (Backlight.this) {
						if (mExitFlag) {
							TestOver = true;
							return;
						}
						mPM.setBacklightBrightness(255);
					}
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
