/*
 * Touch-panel test that splits the screen into a grid of 9 columns by 13 rows, records touch
 * points from gesture callbacks, and fills each touched border cell in blue. When all 40 border
 * cells have been hit, it finishes with result 1 a second after the draw that completed them.
 * Otherwise the 60-second timer armed in the MyView constructor finishes with result -1. Only
 * pointer id 0 is recorded, because MyView holds a single PointerState. onDestroy cancels the
 * pending timer runs.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;

public class Touchpanel extends Activity {
	private GestureOverlayView mOverlay;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.touchpanel);
        mOverlay = (GestureOverlayView) findViewById(R.id.myGestures1);
        // MyView is the overlay's first child, which lets onDestroy fetch it at index 0.
        mOverlay.addView(new MyView(this, dm.heightPixels, dm.widthPixels));
    }

    @Override
    protected void onDestroy() {
        MyView view = (MyView) mOverlay.getChildAt(0);
        // Removes every pending post of task, so finish is not called after the activity is
        // destroyed.
        view.handler.removeCallbacks(view.task);
        super.onDestroy();
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;

		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
    
    /**
     * Parallel lists, where index i of mXs pairs with index i of mYs.
     */
    public static class PointerState {
		// Recorded touch coordinates.
		private final ArrayList<Float> mXs = new ArrayList<Float>();
		private final ArrayList<Float> mYs = new ArrayList<Float>();
	}
    
    public class MyView extends GestureOverlayView{
    	/**
    	 * The border cell count of a 9×13 grid: 2·9 + 2·13 − 4 shared corners = 40.
    	 */
    	private static final int POINTER_NUM = 40;
		/**
		 * HORIZONTAL_NUM divides the height and VERTICAL_NUM the width. A 720×1280 screen gives
		 * cells 80 wide and about 98.46 high.
		 */
		private final double HORIZONTAL_NUM = 13;
		private final double VERTICAL_NUM = 9;
		private double mUnit_h;
		private double mUnit_w;
    	private int mScreenHeight, mScreenWidth;
		private final Paint mPathPaint;
    	/**
    	 * Holds the keys res_x*16+res_y of the border cells hit so far; they are unique because
    	 * res_y never exceeds 13. For example, cell (9,13) gives 157.
    	 */
    	private HashSet<Integer> sSet;
    	
    	private final int FIRST_FULL_LINE = 1;
    	private final int THIRD_FULL_LINE = 9;
    	private final int FIRST_FULL_ROW = 1;
    	private final int THIRD_FULL_ROW = 13;
    	
    	/**
    	 * task reads these flags to decide whether to finish and with which result.
    	 */
    	private boolean mExitFlag = false;
    	private boolean mTestResult = false;
    	private final ArrayList<PointerState> mPointers = new ArrayList<PointerState>();
    	private Handler handler = new Handler();
    	private Runnable task;
    	
    	public MyView(Context c,int h, int w) {
			super(c);
			
			// Finishes only when mExitFlag is set, with -1 when mTestResult is false and 1 when it
			// is true.
			task = new Runnable(){
				public void run(){
					if (mExitFlag==true){
						if (mTestResult==false){
							mPointers.clear();
							Intent mIntent = new Intent();
					    	setResult(-1, mIntent);
					    	finish();
						}else{
							mPointers.clear();
							Intent mIntent = new Intent();
					    	setResult(1, mIntent);
					    	finish();
						}
					}					
				}
			};
						
			mScreenHeight = h;
			mScreenWidth = w;
			mUnit_h = mScreenHeight / HORIZONTAL_NUM;
			mUnit_w = mScreenWidth / VERTICAL_NUM;
			mPathPaint = new Paint();
			mPathPaint.setAntiAlias(false);
			mPathPaint.setARGB(255, 0, 96, 255);
			
			sSet = new HashSet<Integer>();
			final PointerState ps = new PointerState();
			mPointers.add(ps);
			
			addOnGestureListener(new OnGestureListener() {
				
				@Override
				public void onGesture(GestureOverlayView mOverlay, MotionEvent event) {
					storeToArray(event);
				}

				@Override
				public void onGestureCancelled(GestureOverlayView mOverlay, MotionEvent event) {
				}

				@Override
				public void onGestureEnded(GestureOverlayView mOverlay, MotionEvent event) {
					storeToArray(event);
				}

				@Override
				public void onGestureStarted(GestureOverlayView mOverlay, MotionEvent event) {
					storeToArray(event);
				}
			});
			
			// Arms the failure timeout. If mTestResult becomes true before it fires, this pending
			// run reports 1 as well.
			mExitFlag = true;
			mTestResult = false;
			handler.postDelayed(task, 1000*60);
		}
    	
    	@Override
    	public void draw(Canvas canvas){
        	super.draw(canvas);
        	// Every recorded point is redrawn on each draw, and completion is checked only here.
        	int NP = mPointers.size();
        	
        	for (int p=0; p<NP; p++) {
    			final PointerState ps = mPointers.get(p);
    			final int N = ps.mXs.size();
    			for (int i=0; i<N; i++) {
    				final float x = ps.mXs.get(i);
    				final float y = ps.mYs.get(i);
    				if (Float.isNaN(x)) continue;
    				draw_rectangle(canvas,x,y);
    			}
    		}
        	
        	if(sSet.size()==POINTER_NUM){
            	mExitFlag = true;
            	mTestResult = true;
            	// Every later draw at 40 cells posts task again.
            	handler.postDelayed(task, 1000);
        	}
    	}
    	
    	/**
    	 * Records the current coordinates of each pointer. The loop stops at the first pointer id
    	 * without a PointerState, which here means any id other than 0.
    	 */
    	private void storeToArray(MotionEvent event) {
    		final int NI = event.getPointerCount();
    		
    		final int NP = mPointers.size();
    		
    		for (int i=0; i<NI; i++) {
    			if (event.getPointerId(i) < 0 || event.getPointerId(i) >= NP) break; 
    	    	final PointerState ps = mPointers.get(event.getPointerId(i));

    			ps.mXs.add(event.getX(i));
    			ps.mYs.add(event.getY(i));
    		}
    	}
    	
    	private void draw_rectangle(Canvas canvas, double x, double y){
    		// Cell indices are 1-based. With 80 × 98.46 cells, the point (100, 50) gives res_x 2
    		// and res_y 1, which is a top-row cell.
    		int res_x = (int)(x / mUnit_w) + 1;
    		int res_y = (int)(y / mUnit_h) + 1;
    		int start_x, start_y, end_x, end_y;
    		
    		// Only cells on the border of the grid count
    		if ( res_x>=FIRST_FULL_LINE && res_x<=THIRD_FULL_LINE && 
    				res_y>=FIRST_FULL_ROW && res_y<=THIRD_FULL_ROW) {
    			// Interior cells, columns 2–8 and rows 2–12, are neither counted nor drawn. Cell
    			// (2,1) stores key 33 and fills x 80–160, y 0–98.
    			if (res_y==FIRST_FULL_ROW||res_y==THIRD_FULL_ROW||
        			res_x==FIRST_FULL_LINE||res_x==THIRD_FULL_LINE){
    				sSet.add(res_x*16+res_y);
        			start_x = (int)((res_x-1)*mUnit_w);
        			end_x = (int)((res_x)*mUnit_w);
        			start_y = (int)((res_y-1)*mUnit_h);
        			end_y = (int)((res_y)*mUnit_h);
	        		canvas.drawRect(start_x, start_y, end_x, end_y, mPathPaint);
        		}
    		}
    	}
    }
}
