/*
 * Cycles the whole screen through red, green, blue, white, black and gray for a visual LCD check.
 * surfaceCreated starts a worker thread that waits 500 ms, paints the colour at colorIndex (red on
 * the first run), then creates mHandlerSurfaceView before entering its own looper. Each OK press
 * sends message 2, which advances colorIndex and paints the next colour. The press after gray
 * finishes with 1, and the error button finishes with -1. surfaceDestroyed clears the holder and
 * quits the worker looper.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

public class HandLcd extends Activity implements SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView mSurfaceView = null;
	/**
	 * Assigned by the worker thread; while it is still null, OK presses are ignored.
	 */
	private Handler mHandlerSurfaceView = null;
	/**
	 * Volatile because the worker thread writes it, while surfaceDestroyed reads and clears it on
	 * the UI thread.
	 */
	private volatile Looper mWorkerLooper = null;
	/**
	 * Static, so it outlives a single instance; onCreate resets it to -1, meaning no colour has
	 * been drawn yet.
	 */
	private static int colorIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lcd_hand);

		mSurfaceView = (SurfaceView) findViewById(R.id.lcd_preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this); // 设置Surface生命周期回调

		// set button
		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		local_ok_button.setVisibility(View.VISIBLE);
		local_error_button.setVisibility(View.VISIBLE);
		colorIndex = -1;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// The holder is stored only here. The worker's 500 ms sleep gives this callback, which
		// follows surfaceCreated, time to run before the first draw; if it has not run by then,
		// DrawColor skips that draw.
		mSurfaceHolder = holder;
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mHandlerSurfaceView == null) {
				return;
			}
			// Dropping an earlier press that has not been handled yet keeps quick taps from
			// queueing several colour steps.
			mHandlerSurfaceView.removeMessages(2);
			mHandlerSurfaceView.sendMessage(mHandlerSurfaceView.obtainMessage(2));
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);

		}
	};

	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	/**
	 * A new worker thread starts each time the surface is created.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Thread threadTest = new Thread(new MyThread());
		threadTest.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		// A local copy ensures the null check and the quit act on the same reference.
		Looper workerLooper = mWorkerLooper;
		if (workerLooper != null) {
			workerLooper.quit();
			mWorkerLooper = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	class MyThread implements Runnable {
		void LcdDelay() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		void DrawColor(Paint mpaint, int color) {
			Log.i("Lcdtest", "Main Thread DrawColor");
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int barHeight = dm.heightPixels;
			int barWidth = dm.widthPixels;
			SurfaceHolder surfaceHolder = mSurfaceHolder;
			// Returns without drawing while the surface is gone or not yet reported; lockCanvas
			// can also return null.
			if (surfaceHolder == null) {
				return;
			}
			Canvas canvas = surfaceHolder.lockCanvas(null);
			if (canvas == null) {
				return;
			}
			mpaint.setColor(color);
			canvas.drawRect(new RectF(0, 0, barWidth, barHeight), mpaint);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}

		public void run() {

			Paint mPaint = new Paint();
			LcdDelay();
			int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY };
			// On the first run only, -1 becomes 0, so red is drawn. On a recreated surface the
			// index is already set, so the current colour is redrawn rather than advanced.
			if (colorIndex < 0) {
				colorIndex++;
			}
			if (colorIndex < colors.length) {
				DrawColor(mPaint, colors[colorIndex]);
			}

			Looper.prepare();
			mWorkerLooper = Looper.myLooper();
			// If the surface went away in the meantime, quitting before loop makes Looper.loop
			// return at once and the thread ends.
			if (mSurfaceHolder == null) {
				mWorkerLooper.quit();
			}
			// This handler is bound to the main looper, so handleMessage and its 500 ms sleep run
			// on the UI thread; the worker's own looper only keeps the thread alive until it is
			// quit.
			mHandlerSurfaceView = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {

					case 2:
						Paint mPaint = new Paint();
						LcdDelay();
						// Presses move the index from 0 (red) to 1 green, 2 blue, 3 white, 4 black
						// and 5 gray; the sixth press reaches 6 and finishes with result 1.
						colorIndex++;
						if (colorIndex == 0) {
							DrawColor(mPaint, Color.RED);
						}

						if (colorIndex == 1) {
							DrawColor(mPaint, Color.GREEN);
						}
						if (colorIndex == 2) {
							DrawColor(mPaint, Color.BLUE);
						}
						if (colorIndex == 3) {
							DrawColor(mPaint, Color.WHITE);
						}
						if (colorIndex == 4) {
							DrawColor(mPaint, Color.BLACK);
						}
						if (colorIndex == 5) {
							DrawColor(mPaint, Color.GRAY);
						}
						if (colorIndex == 6) {
							destroy(1);
						}
						break;
					default:
						super.handleMessage(msg);
					}
				}
			};
			Looper.loop();
		}
	}

}
