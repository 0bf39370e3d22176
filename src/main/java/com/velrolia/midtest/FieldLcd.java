/*
 * Fills the screen with solid colours for a display check: red first, then blue, green, white and
 * black on successive taps, and it finishes on the tap after black. When the surface is created, a
 * worker thread waits 500 ms, draws red and installs a handler on the main looper. A touch release
 * sends MANUAL_UPDATE_MSG to that handler, which advances the static colorIndex and repaints. The
 * holder is stored in surfaceChanged and cleared in surfaceDestroyed, and DrawColor skips drawing
 * while it is null.
 */
package com.velrolia.midtest;

import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FieldLcd extends Activity implements SurfaceHolder.Callback
{

	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView   mSurfaceView = null;
	/**
	 * Assigned by the worker thread in MyThread.run; until then it is null and taps are ignored.
	 */
	private Handler       mHandlerSurfaceView = null;
	/**
	 * Colour step shared with the handler: -1 before the first red, then 0 red, 1 blue, 2 green, 3
	 * white, 4 black and 5 finish. It is static, so onCreate resets it.
	 */
	private static int    colorIndex = -1;
	private static final String TAG = "Lcdtest";
	
	private static final int MANUAL_UPDATE_MSG = 2;
	private static final int UPDATE_MSG = 1;
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcd);
        mSurfaceView = (SurfaceView) this.findViewById(R.id.lcd_preview);  
        SurfaceHolder localSurfaceHolder = mSurfaceView.getHolder();  
        localSurfaceHolder.addCallback(this); 
        colorIndex = -1;
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceHolder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//Must create a thread to draw color on surfaceView
		new Thread(new MyThread()).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
	}
 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Read once into a local because another thread assigns the field. Removing queued
			// messages first leaves at most one update waiting however fast the taps come.
			Handler handler = mHandlerSurfaceView;
			if (handler != null) {
				handler.removeMessages(MANUAL_UPDATE_MSG);
				handler.sendMessage(handler.obtainMessage(MANUAL_UPDATE_MSG));
			}
			
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		}
		return true;
	}

	//---------------------------------------------------------------//
	@Override  
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listed keys are consumed here, so their default handling never runs.
        switch (event.getKeyCode()) {
        // These keys are consumed
        case KeyEvent.KEYCODE_HOME:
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
        	break;
        default: 
        	return super.dispatchKeyEvent(event);
        }
        return true;
    }
	
	//-----------------------------------------------------------------------------//
	class MyThread implements Runnable 
    {  
		
		/**
		 * Sleeps 500 ms on whichever thread calls it; called from handleMessage, that is the main
		 * thread, so each tap pauses the UI before the repaint.
		 */
		void LcdDelay() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		/**
		 * spacing holds the colour passed to setColor. The rectangle spans the display's pixel
		 * width and height from getMetrics, and nothing is drawn when the holder or canvas is
		 * missing.
		 */
		void DrawColor(Paint mpaint,int spacing) {
			Log.i(TAG, "Main Thread DrawColor");
			//获取手机屏幕参数 
		  DisplayMetrics metric = new DisplayMetrics(); 
		  getWindowManager().getDefaultDisplay().getMetrics(metric);  
		  float heightPixels = (float) metric.heightPixels;  
		  float widthPixels =  (float) metric.widthPixels; 
		  
		  SurfaceHolder holder = mSurfaceHolder;
		  if (holder == null) {
			  return;
		  }
		  Canvas c=holder.lockCanvas(null); 
		  if (c == null) {
			  return;
		  }
		  mpaint.setColor(spacing);
		  c.drawRect(new RectF(0,0,widthPixels,heightPixels), mpaint);
		  holder.unlockCanvasAndPost(c);
		}
		
		public void run()  
	      {  
			Paint mPaint = new Paint();
			LcdDelay();
			// Draws only while colorIndex is still -1, so the opening red appears once; the first
			// tap then moves it to 1 and blue.
			if (colorIndex < 0)
			{
				colorIndex++;
				DrawColor(mPaint,Color.RED);
			}
			
	        Looper.prepare();  
	        // Built on the main looper, so handleMessage, its sleep and finish run on the UI
	        // thread.
	        mHandlerSurfaceView = new Handler(Looper.getMainLooper()) {  
	            public void handleMessage(Message msg) {  
	                switch (msg.what) {  
	                    case MANUAL_UPDATE_MSG: 
		    			   Paint mPaint = new Paint();
	    				   LcdDelay();
	    				   colorIndex++;
	    				   if (colorIndex == 0)
	    				   {
	    					  DrawColor(mPaint, Color.RED);
	    				   }
	    				   if (colorIndex == 1)
	    				   {
	    					  DrawColor(mPaint, Color.BLUE);
	    				   }
	    				   if (colorIndex == 2)
	    				   {
	    					 DrawColor(mPaint, Color.GREEN);
	    				   }
	    				   if (colorIndex == 3)
	    				   {
	    					 DrawColor(mPaint, Color.WHITE);
	    				   }
	    				   if (colorIndex == 4)
	    				   {
	    					 DrawColor(mPaint, Color.BLACK);
	    				   }
	    				   // Values above 5 match no branch, so taps after finish draw nothing.
	    				   if (colorIndex == 5)//test finished , click TP will finish activity
	    	    		   {
		    					finish();
	    	    		   }
		    		  break;
	                    default:
	                        super.handleMessage(msg);  
	                }
	            }
	        };  

	        // The handler uses the main looper, so this thread's looper is quit and loop() returns at once.
	        Looper.myLooper().quit();
	        Looper.loop();  
	      }  
			    
    } 
}
