/*
 * Runs a screen color test. Once the SurfaceView's surface exists, a background thread fills it
 * with red, blue, green, white and black, holding each for one second. After the last color the
 * thread calls update, and the main-thread handler then swaps in the testagain layout, whose
 * buttons end the activity with result 1 or -1. mainThreadExitFlag, raised when the surface or
 * activity goes away, stops the thread at its next check. mTestOver lets HOME end the activity
 * with result 2, and most other hardware keys are swallowed.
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
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

public class Lcd extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "Lcdtest";
    private static int colorIndex = -1;
    
    
    private static final int UPDATE_MSG = 1;
    private static final int MANUAL_UPDATE_MSG = 2;

    /**
     * The drawing thread checks this between every step. Setting it to true stops the cycle within
     * about one second, the longest sleep.
     */
    private boolean mainThreadExitFlag; 
    private SurfaceHolder mSurfaceHolder = null;
    private Thread mDrawThread = null;
    private SurfaceView   mSurfaceView = null;
    
    /**
     * True after the result screen is built or after the drawing thread stopped early. Until then,
     * HOME is ignored.
     */
    private boolean mTestOver;
    private Button local_ok_button = null;
    private Button local_error_button = null;
    
    private Handler mHandlerSurfaceView = null;
    /**
     * Also raises the exit flag, so a drawing thread that is still running stops before it calls
     * update.
     */
    private void destroy(int res){
    	mainThreadExitFlag = true;
    	Intent mIntent = new Intent();
    	setResult(res, mIntent);
    	finish();
    }
    @Override
    protected void onDestroy (){
    	Log.d("Lcd", "Macle onDestroy");
    	// The drawing thread stops at its next check. A thread that is sleeping at this point ends
    	// only after its sleep.
    	mainThreadExitFlag = true;
        super.onDestroy();    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcd);
        mainThreadExitFlag = false;
        mSurfaceView = (SurfaceView)findViewById(R.id.lcd_preview);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        mTestOver = false;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Keeps the latest holder for DrawColor.
		mSurfaceHolder = holder;
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    	// A new thread starts each time the surface is created, so the color cycle restarts. A
    	// thread of the last surface that has not yet stopped carries on drawing to this one instead.
    	mSurfaceHolder = holder;
    	mainThreadExitFlag = false;
    	if (mDrawThread == null || !mDrawThread.isAlive()) {
    		mDrawThread = new Thread(new MyThread());
    		mDrawThread.start();
    	}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d("Macle", "Macle Lcd.java surfaceDestroyed");
		// The thread stops at its next check, and DrawColor skips drawing while no holder is
		// stored.
		mainThreadExitFlag = true;
		mSurfaceHolder = null;
	}
	
	/**
	 * Created on the main thread, so an UPDATE_MSG sent from the drawing thread builds the result
	 * screen on the UI thread.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_MSG:
                	setContentView(R.layout.testagain);
                	local_ok_button = (Button) findViewById(R.id.ok_button);
                	local_error_button = (Button) findViewById(R.id.error_button);
                	local_ok_button.setOnClickListener(listener);
            	    local_error_button.setOnClickListener(listener2);
                	mTestOver = true;
                    break;
                default:
                   super.handleMessage(msg);
                   break;
            }
        }
   };

   /**
    * Called from the drawing thread. Removing any pending UPDATE_MSG first leaves at most one
    * queued, and the delay of 0 runs it as soon as the main thread reaches it.
    */
   void update() {
       mHandler.removeMessages(UPDATE_MSG);
       mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), 0);
   }
   class MyThread implements Runnable{
	   /**
	    * Holds the current color for one second. An interrupt cuts the wait short, and the
	    * sequence carries on.
	    */
	   void LcdDelay() {
	       try {
	            Thread.sleep(1000);
	       } catch (InterruptedException e) {
	           e.printStackTrace();
	       }
	   }

      /**
       * Fills the full display size, read from the default display's metrics, with one color.
       */
      void DrawColor(Paint mpaint,int color){

	        Log.i(TAG, "Main Thread DrawColor");
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);            
	        int height = displayMetrics.heightPixels;
	        int width = displayMetrics.widthPixels;
	        // The holder is stored in surfaceCreated and surfaceChanged and cleared in
	        // surfaceDestroyed on the main thread. If none is stored yet, this color is skipped
	        // but the delay that follows still runs.
	        SurfaceHolder holder = mSurfaceHolder;
	        if(holder != null){
		        Canvas canvas = holder.lockCanvas(null);
	        	if(canvas != null){
			        mpaint.setColor(color);
			        canvas.drawRect(new RectF(0,0,width,height), mpaint);
			        holder.unlockCanvasAndPost(canvas);
	        	}
	        }
   }
   
   /**
    * Every step is followed by a flag check. If the flag is set, the thread marks the test over
    * and ends without calling update, so no result screen appears but HOME can still end the
    * activity.
    */
   public void run() {
      Paint mPaint = new Paint(); 
      
       if(mainThreadExitFlag == true){
           mTestOver = true;            
        }else{
        DrawColor(mPaint,Color.RED);
          if(mainThreadExitFlag == true){
              mTestOver = true;              
          }else{
            LcdDelay();
          if(mainThreadExitFlag== true){
              mTestOver = true;            
          }else{
            DrawColor(mPaint,Color.BLUE);
            if(mainThreadExitFlag== true){
              mTestOver = true;              
            }else{
              LcdDelay();
              if(mainThreadExitFlag == true){
              mTestOver = true;             
              }else{
                DrawColor(mPaint,Color.GREEN);
                if(mainThreadExitFlag == true){
                      mTestOver = true;            
                }else{
                  LcdDelay();
                  if(mainThreadExitFlag== true){
                      mTestOver = true;             
                  }else{
                 DrawColor(mPaint,Color.WHITE);
                 if(mainThreadExitFlag== true){
                      mTestOver = true;            
                  }else{
                    LcdDelay();
                if(mainThreadExitFlag == true){
                      mTestOver = true;              
                  }else{
                    DrawColor(mPaint,Color.BLACK);
                    if(mainThreadExitFlag == true){
                      mTestOver = true;             
                    }else{
                    LcdDelay();
                    if(mainThreadExitFlag == true){
                      mTestOver = true;             
                  }else
	                {
			        // Reached only after all five colors, roughly five seconds after the thread
			        // starts, because each of the five sleeps lasts one second.
			        update();
					}
                }
               }
              }  
             }
            }
           }
          }
     }
    }   
   }
   }
   }
    /**
     * Pass button on the result screen; it ends the activity with result 1.
     */
    Button.OnClickListener listener = new Button.OnClickListener(){
		public void onClick(View arg0) {
	     destroy(1);
		}
	       
    };
  
    /**
     * Fail button on the result screen; it ends the activity with result -1.
     */
    Button.OnClickListener listener2 = new Button.OnClickListener(){
		public void onClick(View arg0) {
	    destroy(-1);
		}
    };
    /**
     * Swallows the listed hardware keys so they cannot leave or disturb the test. All other keys
     * get the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
       boolean result = true;   
       switch (event.getKeyCode()) {
       case KeyEvent.KEYCODE_HOME:
              // HOME counts only on release and only once the test is over, then closes the
              // activity with result 2.
              if(event.getAction() == KeyEvent.ACTION_UP && mTestOver == true){
                  Log.d(TAG,"destroy 2");
                  	destroy(2);
              }
               break;
       case KeyEvent.KEYCODE_VOLUME_UP:
       case KeyEvent.KEYCODE_VOLUME_DOWN:
       case KeyEvent.KEYCODE_POWER:       
       case KeyEvent.KEYCODE_SEARCH:
       case KeyEvent.KEYCODE_DPAD_CENTER:
       case KeyEvent.KEYCODE_ENTER:
       case KeyEvent.KEYCODE_FOCUS:
       case KeyEvent.KEYCODE_DPAD_UP:
       case KeyEvent.KEYCODE_DPAD_DOWN:
       case KeyEvent.KEYCODE_DPAD_LEFT:
       case KeyEvent.KEYCODE_DPAD_RIGHT:
       case KeyEvent.KEYCODE_BACK:
       case KeyEvent.KEYCODE_MENU: 
       case KeyEvent.KEYCODE_CALL:
       case KeyEvent.KEYCODE_ENDCALL:
       case 79:
       case KeyEvent.KEYCODE_CAMERA:
              break;
       default:
           result = super.dispatchKeyEvent(event);
       }
       return result;
    }
}
