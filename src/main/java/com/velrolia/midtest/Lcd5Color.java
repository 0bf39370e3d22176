/*
 * Shows a full-screen colour sequence on a SurfaceView, then asks for a pass or fail verdict. Once
 * the surface exists, a worker thread paints six colours in turn, holding each for two seconds,
 * and then posts UPDATE_MSG to a Handler on the main thread. That handler swaps in a layout with
 * two buttons and sets mTestOver, which also lets a Home release end the activity. The surface
 * holder passes between the callbacks and the worker through a volatile field that is null
 * whenever no surface exists.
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


public class Lcd5Color extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "Lcd5Colortest";
    

    private static final int UPDATE_MSG = 1;
    private static final int MANUAL_UPDATE_MSG = 2;
    /**
     * True only once the verdict layout is shown; before that, Home does nothing.
     */
    private boolean mTestOver;
    
    /**
     * Volatile because the main-thread surface callbacks write it while the drawing thread reads
     * it.
     */
    private volatile SurfaceHolder mSurfaceHolder = null;
    private Thread mDrawThread = null;
    private  SurfaceView mSurfaceView = null;
    
    private static   int colorIndex = -1;
    
    private Button local_ok_button = null; 
    private Button local_error_button = null;
    private Handler mHandlerSurfaceView = null;
    
    /**
     * Every exit comes here, and the code becomes the caller's result: 1 and -1 from the two
     * buttons, 2 from Home.
     */
    private void destroy(int Resid){
    	Intent mIntent = new Intent();    
        setResult(Resid, mIntent); 
        finish();
    }
    
	/**
	 * Built in a field initializer, so it runs on the thread that creates the activity, the main
	 * thread, where views may be changed.
	 */
	private  Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_MSG:
				// The new layout replaces the SurfaceView, so the buttons are looked up in it.
				setContentView(R.layout.testagain);
				local_ok_button = (Button)Lcd5Color.this.findViewById(R.id.ok_button); 
			    local_error_button = (Button)Lcd5Color.this.findViewById(R.id.error_button); 
			    local_ok_button.setOnClickListener(listener);  
		        local_error_button.setOnClickListener(listener2); 
		        mTestOver = true;
				break;
				default:
				super.handleMessage(msg);
			}
		}
	};
    
    View.OnClickListener listener = new View.OnClickListener() { 
        
        @Override 
        public void onClick(View v) { 
         destroy(1);
        } 
    }; 
     
    //finish current activity 
    View.OnClickListener listener2 = new View.OnClickListener() { 
        
        @Override 
        public void onClick(View v) { 
            destroy(-1);
        } 
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        
        // Drawing waits for surfaceCreated, since no canvas can be locked before the surface
        // exists.
        setContentView(R.layout.lcd);
        mSurfaceView = (SurfaceView)findViewById(R.id.lcd_preview);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
               
        mTestOver = false;
    }


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// surfaceCreated and surfaceChanged hand the holder to the drawing thread; surfaceDestroyed
		// nulls it again.
		mSurfaceHolder = holder;
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		mSurfaceHolder = holder;
		// Only one sequence runs. If the surface is recreated, the running thread carries on
		// drawing to the new surface.
		if (mDrawThread == null) {
			mDrawThread = new Thread(new MyThread());
			mDrawThread.start();
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the field null, DrawColor skips painting, but the worker still sleeps through the
		// remaining colours and posts the verdict message.
		mSurfaceHolder = null;
	}
    
		
	    class MyThread implements Runnable{	
	    	/**
	    	 * An interrupt ends the 2000 ms wait early and is only logged, so the sequence moves
	    	 * on to the next colour.
	    	 */
	    	void Lcd5ColorDelay(){
	    		try {	
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
	    	}
	    	
	    	/**
	    	 * Splits the display height into five bands painted red, blue, green, white and black
	    	 * from the top. A height of 1920 gives blockSize 384 and band edges at 384, 768, 1152,
	    	 * 1536 and 1920.
	    	 */
	    	void DrawColor_old(Paint mpaint) {
	    		Log.i(TAG , "Main Thread DrawColor");
	    		int startY = 0;
	    		DisplayMetrics dm = new DisplayMetrics();    
	    		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    		startY = dm.heightPixels;    		
	    		int blockSize = startY/5;
	    		int newBlockSize = blockSize;
	    		int width = dm.widthPixels; 
	    		 Canvas canvas = mSurfaceHolder.lockCanvas(null);

	    		 RectF mRectAll= new RectF(0,0,width,newBlockSize);	
	    		 newBlockSize = blockSize;
	    		 RectF mRectBlue= new RectF(0,newBlockSize,width,blockSize*2);	
	    		 newBlockSize = blockSize*2;	    		 
	    		 RectF mRectGreen= new RectF(0,newBlockSize,width,blockSize*3);
	    		 newBlockSize = blockSize*3;	    		 
	    		 RectF mRectYellow= new RectF(0,newBlockSize,width,blockSize*4);
	    		 newBlockSize = blockSize*4;	    		 
	    		 RectF mRectGray= new RectF(0,newBlockSize,width,blockSize*5);
	    		 
	    		 mpaint.setColor(Color.RED);
	    		 canvas.drawRect(mRectAll, mpaint); 	    		 
	    		 mpaint.setColor(Color.BLUE);
	    		 canvas.drawRect(mRectBlue, mpaint);
	    		 mpaint.setColor(Color.GREEN);
	    		 canvas.drawRect(mRectGreen, mpaint); 
	    		 mpaint.setColor(Color.WHITE);
	    		 canvas.drawRect(mRectYellow, mpaint); 	
	    		 mpaint.setColor(Color.BLACK);
	    		 canvas.drawRect(mRectGray, mpaint);   		 	    		 	    				
	    		 mSurfaceHolder.unlockCanvasAndPost(canvas);	
	    	}
	    	
	    	/**
	    	 * Fills the whole display with the colour for whichColor: 0 red, 1 blue, 2 green, 3
	    	 * white, 4 black, 5 grey rgb(98, 98, 98). Any other index keeps the paint's previous
	    	 * colour.
	    	 */
	    	void DrawColor(Paint mpaint,int whichColor) {
	    		Log.i(TAG , "Main Thread DrawColor");
	    		int startY = 0;
	    		DisplayMetrics dm = new DisplayMetrics();    
	    		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    		startY = dm.heightPixels;    		
	    		int blockSize = startY;
	    		int newBlockSize = blockSize;
	    		int width = dm.widthPixels; 

	    		 RectF mRectAll= new RectF(0,0,width,newBlockSize);	

	    		 switch(whichColor){	    			 
	    		 		 case 0:		    			 
	    		 		        mpaint.setColor(Color.RED);
	    		 		        break;
	    		 		 case 1:
	    		 			    mpaint.setColor(Color.BLUE);
	    		 			    break;
	    		 		 case 2:
	    		 			    mpaint.setColor(Color.GREEN);
	    		 			    break;
	    		 		 case 3:
	    		 			    mpaint.setColor(Color.WHITE);
	    		 			    break;
	    		 		 case 4:
	    		 			    mpaint.setColor(Color.BLACK);
	    		 			    break;
	    		 		 case 5:
	    		 			    mpaint.setColor(Color.rgb(98, 98, 98));
	    		 			    break;
	    		 		 default:
	    		 	}
	    		 // Copied to a local because surfaceDestroyed may null the field between the check
	    		 // and the lock; the copy keeps lock and unlock on one holder.
	    		 SurfaceHolder holder = mSurfaceHolder;
	    		 if(holder != null)
	    		 {
	    			 Canvas canvas = holder.lockCanvas(null);
	    			 // lockCanvas gives null when the surface cannot be drawn, and this colour is
	    			 // then skipped.
	    			 if (canvas != null) {
	    				 canvas.drawRect(mRectAll, mpaint);  
	    				 holder.unlockCanvasAndPost(canvas);
	    			 }
	    		 }
	    	}	    		    		    		    		    		    			    	
			@Override
			public void run() {
				Paint mPaint = new Paint();
				// Six steps of about two seconds each, so the verdict screen appears after roughly
				// 12 seconds.
				for(int i=0; i < 6 ;i++){
					DrawColor(mPaint,i);
					Lcd5ColorDelay();
				}
				update();  
			}	
	    }
		
	void update() {  
		// Dropping any pending UPDATE_MSG first keeps at most one in the queue.
		mHandler.removeMessages(UPDATE_MSG);  
		mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), 0);  
	}
	
	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) { 
	        // Listed keys are consumed with no action, so Back, for one, does not close the
	        // screen. Home ends the activity with result 2 only on ACTION_UP after mTestOver is
	        // set. Other keys go to the superclass.
	        switch(event.getKeyCode()) { 
	        
	        

	        case KeyEvent.KEYCODE_MENU: 
	            break; 
	        case KeyEvent.KEYCODE_VOLUME_UP: 
	            break; 
	        case KeyEvent.KEYCODE_VOLUME_DOWN: 
	            break;
	        case KeyEvent.KEYCODE_HOME: 
	        		if(event.getAction() == KeyEvent.ACTION_UP){
	        			if(mTestOver){
	        				Log.d(TAG , "destroy 2");
	        				destroy(2);
	        			}	
	        		} 
	            break;
	        case KeyEvent.KEYCODE_SEARCH:
	        	break;
	        case KeyEvent.KEYCODE_DPAD_UP: 
	            break; 
	        case KeyEvent.KEYCODE_DPAD_RIGHT: 
          	  break; 
	        case KeyEvent.KEYCODE_DPAD_DOWN: 
	          	  break; 
	        case KeyEvent.KEYCODE_DPAD_LEFT: 
	          	  break; 
	        case KeyEvent.KEYCODE_DPAD_CENTER: 
	          	  break; 
	        case KeyEvent.KEYCODE_BACK: 
	            break; 

	        case KeyEvent.KEYCODE_CALL: 
	            break; 
	        case KeyEvent.KEYCODE_POWER: 
	            break; 
	        case KeyEvent.KEYCODE_ENDCALL: 
	            break; 
	        case KeyEvent.KEYCODE_CAMERA: 
	            break; 
	        case KeyEvent.KEYCODE_ENTER: 
	            break; 
	        case KeyEvent.KEYCODE_HEADSETHOOK: 
	            break; 
	        case KeyEvent.KEYCODE_FOCUS: 
	            break; 
	        default: return   super.dispatchKeyEvent(event); 
	        } 
	        return true; 
	    } 
}
