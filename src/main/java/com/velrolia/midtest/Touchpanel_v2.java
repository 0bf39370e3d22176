/*
 * Runs a full-screen touch-panel test in which the user must mark every border cell of a 13 by 9
 * grid and trace both screen diagonals, each in one stroke from one end mark to the other. MyView
 * converts display size into cell and band geometry, then sends every touch event to the Grid and
 * both DiagonalLine trackers, which keep their own marks and paths and return whether a redraw is
 * needed. After an event, once all three trackers report finished, the activity returns result 1
 * after one second. Otherwise a 60-second timer returns -1. Listed hardware keys are consumed
 * while the test runs.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class Touchpanel_v2 extends Activity {
	private static final String TAG = "Touchpanel_v2";
	
	/**
	 * Only the outer ring of this grid is tested: 2*9 + 2*13 minus 4 shared corners gives 40
	 * cells.
	 */
	private static final int GRID_ROW_NUM = 13;
	private static final int GRID_COL_NUM = 9;
	private static final int VIBRATOR_PERIOD_TOUCHED = 100;
	private static final int VIBRATOR_PERIOD_FINISH = 400;
	/**
	 * Horizontal half-width in pixels of the band around each diagonal inside which a stroke is
	 * accepted.
	 */
	private static final int DIAGONAL_LINE_RADIUS = 80;
	
	private Grid mGrid;
	private DiagonalLine mLine1, mLine2;
	private Vibrator mVibrator;  
	private StatusBarManager mStatusBarManager;
    /**
     * Set once all trackers finish; from then on the view consumes every touch without processing
     * it, and mTask reports success.
     */
    private boolean mTestResult = false;
    private Handler mHandler = new Handler();
    /**
     * Reports the outcome via destroy(); it is posted 60 s after creation as a timeout and again 1
     * s after the test passes.
     */
    private Runnable mTask = new Runnable() {
		@Override
		public void run() {            
            if (mTestResult) {                
    			destroy(1);
            } else {
    			destroy(-1);
            }
		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The view is built after going full screen, so init() reads the display metrics with the
		// status bar hidden.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);//disable statusbar
		setContentView(new MyView(this));

		mStatusBarManager = (StatusBarManager) getApplicationContext()
				.getSystemService(Context.STATUS_BAR_SERVICE);
		// Blocks pulling the status bar down during the test; destroy() lifts this again with
		// DISABLE_NONE.
		mStatusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
        
		Log.d(TAG, "Touchpanel jdoe  onCreate");
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
        // Timeout: if the test has not passed within 60000 ms, mTask sees mTestResult false and
        // finishes with -1.
        mHandler.postDelayed(mTask, 60000);    
	}

	@Override
	protected void onDestroy() {
		// Drops the pending timeout or success task so it cannot call destroy() after the activity
		// is gone.
		mHandler.removeCallbacks(mTask);
		super.onDestroy();
	}

	/**
	 * Restores status bar expansion, then hands result to the caller with an empty intent and
	 * closes; callers pass 1 for pass and -1 for timeout.
	 */
	public void destroy(int result) {
		mStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
    	Intent intent = new Intent();		
		setResult(result, intent);
		finish();
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keycode = event.getKeyCode();
        switch (keycode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_POWER:        
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:        
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_CAMERA:    
        case KeyEvent.KEYCODE_ENDCALL:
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

	public class MyView extends View {
		private int mWidthPixels, mHeightPixels;

		public MyView(Context context) {
			super(context);
			init();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Log.d(TAG, "onDraw()");
			draw(canvas);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			    // After the test has passed every touch is swallowed; otherwise processEvent
			    // decides, and it returns true for down, move, up and cancel, so only other
			    // actions reach the superclass.
			    return mTestResult || processEvent(event) ? true : super.dispatchTouchEvent(event);   
		}

		/**
		 * Cell size comes from the full display, e.g. 1080x1920 px gives cells of 1080/9 = 120 by
		 * 1920/13 ≈ 147.7 px.
		 */
		private void init() {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mWidthPixels = dm.widthPixels;
			mHeightPixels = dm.heightPixels;

			float cellWidth = mWidthPixels / (float) GRID_COL_NUM;
			float cellHeight = mHeightPixels / (float) GRID_ROW_NUM;
			mGrid = new Grid(cellWidth, cellHeight);

			// Corner cells come up in both loops; Grid.add ignores the second request, so each
			// border cell exists once.
			for (int i = 0; i < GRID_COL_NUM; i++) {
				mGrid.add(0, i);
				mGrid.add(GRID_ROW_NUM - 1, i);
			}

			for (int i = 0; i < GRID_ROW_NUM; i++) {
				mGrid.add(i, 0);
				mGrid.add(i, GRID_COL_NUM - 1);
			}

			float r = DIAGONAL_LINE_RADIUS;
			// mLine1 runs from top-left to bottom-right and mLine2 from top-right to bottom-left;
			// both start at y = 0, which the endpoint tests rely on.
			mLine1 = new DiagonalLine(0, 0, mWidthPixels, mHeightPixels, r);
			mLine2 = new DiagonalLine(mWidthPixels, 0, 0, mHeightPixels, r);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);

			mGrid.fill(canvas);
			mLine1.fill(canvas);
			mLine2.fill(canvas);

			mGrid.draw(canvas);
			mLine1.drawFrame(canvas);
			mLine2.drawFrame(canvas);
			
			mLine1.drawPath(canvas);
			mLine2.drawPath(canvas);
		}

		private boolean processEvent(MotionEvent event) {
			Log.d(TAG, "processEvent()");

			boolean handled = false;
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The non-short-circuit | makes sure all three trackers see every event even when
				// an earlier one already changed, since each keeps its own stroke state.
				if (mGrid.touchDown(x, y) | mLine1.touchDown(x, y) | mLine2.touchDown(x, y)) {
					invalidate();
					testFinished();
				}
				handled = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mGrid.touchMove(x, y) | mLine1.touchMove(x, y) | mLine2.touchMove(x, y)) {
					invalidate();
					testFinished();
				}
				handled = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Up and cancel end the stroke in all three trackers; marks already earned are
				// kept by Grid, and by a line only if it is finished.
				if (mGrid.touchUp() | mLine1.touchUp() | mLine2.touchUp()) {
					invalidate();
				}
				handled = true;
				break;
			}

			return handled;
		}

		/**
		 * Runs after each changing down or move; posting mTask here adds the one-second delay
		 * before the success result.
		 */
		private void testFinished() {
			if (mGrid.isFinished() && mLine1.isFinished() && mLine2.isFinished()) {
				Log.d("Touchpanel_v2", "MyView.testFinished");
			    mTestResult = true;
			    mHandler.postDelayed(mTask, 1000);
			}
		}
	}

	/**
	 * Result of Grid.mark: None when the touch is outside every border cell, Old for a cell
	 * already marked, New for one marked just now.
	 */
	enum MarkedState {
		None, Old, New
	}

	// grid
	private class Grid {
		private final static float STROKE_WIDTH_FRAME = 2;
		private final static float STROKE_WIDTH_PATH = 10;
		private final static int COLOR_FRAME = Color.BLACK;
		private final static int COLOR_FILL = Color.BLUE;
		private final static int COLOR_PATH = Color.RED;
		
		/**
		 * Holds only the border cells added by MyView.init; cells inside the ring are not in the
		 * list and so can never be marked.
		 */
		private final ArrayList<Cell> mList = new ArrayList<Cell>();
		private float mCellWidth, mCellHeight;
		/**
		 * Counts cells turned from unmarked to marked; only a New result raises it, so it can
		 * reach but not pass mList.size().
		 */
		private int mCellMarkedNum;
		private boolean mTouched; //当前轨迹是否与屏幕接触
		/**
		 * Last accepted touch point, used as the control point for the next smoothed segment.
		 */
		private float mX, mY;
		private final Path mPath = new Path();
		private final Paint mPaintFrame = new Paint();
		private final Paint mPaintFill = new Paint();
		private final Paint mPaintPath = new Paint();
		
		public Grid(float cellWidth, float cellHeight) {
			mCellWidth = cellWidth;
			mCellHeight = cellHeight;
			mCellMarkedNum = 0;
			mTouched = false;
			init();
		}
		
		private void init() {
			mPaintFrame.setAntiAlias(false);
	        mPaintFrame.setStrokeWidth(STROKE_WIDTH_FRAME);
	        mPaintFrame.setDither(true);
	        mPaintFrame.setStyle(Paint.Style.STROKE);   
	        mPaintFrame.setColor(COLOR_FRAME);
	        
			mPaintFill.setAntiAlias(false);
	        mPaintFill.setDither(true);
	        mPaintFill.setStyle(Paint.Style.FILL);
	        mPaintFill.setColor(COLOR_FILL);
	        
			mPaintPath.setAntiAlias(true);
	        mPaintPath.setColor(COLOR_PATH);
	        mPaintPath.setStyle(Paint.Style.STROKE);
	        mPaintPath.setStrokeJoin(Paint.Join.ROUND);
	        mPaintPath.setStrokeCap(Paint.Cap.ROUND);
	        mPaintPath.setStrokeWidth(STROKE_WIDTH_PATH);
	        mPaintPath.setDither(true);
		}

		private class Cell {
			private int mRow;
			private int mCol;
			private boolean mMarked;

			public Cell(int row, int col) {
				mCol = col;
				mRow = row;
				mMarked = false;
			}

			private void fill(Canvas canvas) {
				float left = mCellWidth * mCol;
				float top = mCellHeight * mRow;
				float right = left + mCellWidth;
				float button = top + mCellHeight;

				if (mMarked) {
					canvas.drawRect(left, top, right, button, mPaintFill);
				}				
			}
			
		    private void draw(Canvas canvas) {
				float left = mCellWidth * mCol;
				float top = mCellHeight * mRow;
				float right = left + mCellWidth;
				float button = top + mCellHeight;
		    	canvas.drawLine(left, top, left, button, mPaintFrame);
		    	canvas.drawLine(left, top, right, top, mPaintFrame);
		    	canvas.drawLine(left, button, right, button, mPaintFrame);
    	    	canvas.drawLine(right, top, right, button, mPaintFrame);
		    }

			private boolean getMarked() {
				return mMarked;
			}
			
			private void setMarked(boolean v) {
				Log.d(TAG, "Cell.setMarked : mRow=" + mRow + ", mCol=" + mCol);
				mMarked = v;
				return;
			}

			private boolean test(int row, int col) {
				return (row == mRow && col == mCol) ? true : false;
			}
		}

		/**
		 * Truncating division maps a point to its cell, e.g. (250, 30) with 120 by 147.7 px cells
		 * gives col 2, row 0, a top border cell.
		 */
		private MarkedState mark(float x, float y) {
			int col = (int) (x / mCellWidth);
			int row = (int) (y / mCellHeight);

			MarkedState ret = MarkedState.None;
			Cell c = findCell(row, col);
			if (c != null) { // 在网格内点中
				if (c.getMarked() == false) { // 以前未标记
					c.setMarked(true);
					mCellMarkedNum++;
					ret = MarkedState.New;
				} else { 
					ret = MarkedState.Old;
				}
			}

			return ret;
		}

		private void fill(Canvas canvas) {
			int num = mList.size();
			for (int i = 0; i < num; i++) {
				Cell p = (Cell)mList.get(i);
		    	p.fill(canvas);
		    }
			canvas.drawPath(mPath, mPaintPath);
		}
		
		private void draw(Canvas canvas) {
			int num = mList.size();
			for (int i = 0; i < num; i++) {
				Cell p = (Cell)mList.get(i);
		    	p.draw(canvas);
		    }			
			canvas.drawPath(mPath, mPaintPath);
		}
		
		/**
		 * Linear search over the border cells; returns null for any cell that was not added.
		 */
		public Cell findCell(int row, int col) {
			Cell ret = null;
			int num = mList.size();
			for (int i = 0; i < num; i++) {
				Cell p = (Cell)mList.get(i);
				if (p.test(row, col)) {
					ret = p;
					break;
				}
			}

			return ret;
		}

		/**
		 * Keeps the list free of duplicates so isFinished compares against a true count of
		 * distinct cells.
		 */
		public Cell add(int row, int col) {
			Cell p = findCell(row, col);
			if (p == null) {
				p = new Cell(row, col);
				mList.add(p);
			} else {
				Log.d(TAG, "Cell.add [1] : row=" + row + "col=" + col);
			}
			
			return p;
		}

		/**
		 * A stroke starts only on a border cell; a touch elsewhere leaves the path empty and
		 * returns false, so no redraw happens.
		 */
		public boolean touchDown(float x, float y) {
			boolean ret = false;
			if (!isFinished()) {
				MarkedState marked = mark(x, y);
				if (marked == MarkedState.New || marked == MarkedState.Old) {
					mPath.moveTo(x, y);
					mX = x;
					mY = y;					
					mTouched = true;
					ret = true;
				}
			}

			return ret;
		}

		/**
		 * Moving onto any border cell extends the path and marks the cell; moving off the ring
		 * erases the red path but keeps every cell already marked.
		 */
		public boolean touchMove(float x, float y) {
			boolean ret = false;
			if (!isFinished()) {
				MarkedState marked = mark(x, y);
				if (marked == MarkedState.New || marked == MarkedState.Old) {
					if (mTouched) {
				        // The path curves to the midpoint between the previous and current point
				        // with the previous point as control, giving a smooth line through the
				        // samples.
				        float cntrX = (mX + x) / 2;
				        float cntrY = (mY + y) / 2;
						mPath.quadTo(mX, mY, cntrX, cntrY);
					} else {
						mPath.moveTo(x, y);	
						mTouched = true;
					}
					mX = x;
					mY = y;
					if (isFinished()) {
						mVibrator.vibrate(VIBRATOR_PERIOD_FINISH);
					}
					ret = true;
				} else if (marked == MarkedState.None) {
					ret = clear();
				}
			}

			return ret;
		}

		public boolean touchUp() {
			return clear();
		}

		public boolean clear() {
			boolean ret = false;
			if (mTouched) {
				mPath.rewind();
				mTouched = false;
				ret = true;
			}
			
			return ret;
		}
		
		/**
		 * True once every distinct border cell has been marked at least once, over any number of
		 * strokes.
		 */
		public boolean isFinished() {
			return mList.size() == mCellMarkedNum;
		}
	}

	// DiagonalLine
	public class DiagonalLine {
		private final static float POINT_CROSS_SIZE = 15; 
		private final static float STROKE_WIDTH_FRAME = 2; 
		private final static float STROKE_WIDTH_PATH = 10; 
		private final static int COLOR_PATH = Color.GREEN; 
		private final static int COLOR_FILL = Color.BLUE; 
		private final static int COLOR_FRAME = Color.BLACK; 
		private final static float POINT_TEST_Y_TOLERANT = 70; // * 起始点和结束点判断容差
		
		private final Paint mPaintFrame = new Paint();
		private final Paint mPaintFill = new Paint();
		private final Paint mPaintPath = new Paint();

		private final float FANGDAI_Y;
		private float mX1, mY1, mX2, mY2, mR;
		/**
		 * Distance in pixels from each line end to its cross mark along y; it also widens the end
		 * zones used by testInPoint1 and testInPoint2.
		 */
		private float mPointTestYTolerant; // * 起始点和结束点判断容差
		/**
		 * End marks earned in the current stroke; clear() resets both unless the line is finished,
		 * so both must be reached without lifting.
		 */
		private boolean mPoint1Marked, mPoint2Marked;
		private boolean mTouched; //当前轨迹是否与屏幕接触
		/**
		 * Last accepted point; touchMove clears the stroke when y jumps by more than 199 px from
		 * it.
		 */
		private float old_x, old_y;
		private float mX, mY;
		private final Path mPath = new Path();
		
		public DiagonalLine(float x1, float y1, float x2, float y2, float r) {
			FANGDAI_Y = 200;
			
			mX1 = x1;
			mY1 = y1;
			mX2 = x2;
			mY2 = y2;
			mR = r;
			mPointTestYTolerant = POINT_TEST_Y_TOLERANT;		    
			mPoint1Marked = false;
			mPoint2Marked = false;
			old_x = 0;
			old_y = 0;
			
			init();
		}
		
		private void init() {
			mPaintFrame.setAntiAlias(true);
	        mPaintFrame.setStrokeWidth(STROKE_WIDTH_FRAME);
	        mPaintFrame.setDither(true);
	        mPaintFrame.setStyle(Paint.Style.STROKE);   
	        mPaintFrame.setColor(COLOR_FRAME);
	        
			mPaintFill.setAntiAlias(false);
	        mPaintFill.setStrokeWidth(1);
	        mPaintFill.setDither(true);
	        mPaintFill.setStyle(Paint.Style.STROKE);   
	        mPaintFill.setColor(COLOR_FILL);
	        
			mPaintPath.setAntiAlias(true);
	        mPaintPath.setColor(COLOR_PATH);
	        mPaintPath.setStyle(Paint.Style.STROKE);
	        mPaintPath.setStrokeJoin(Paint.Join.ROUND);
	        mPaintPath.setStrokeCap(Paint.Cap.ROUND);
	        mPaintPath.setStrokeWidth(STROKE_WIDTH_PATH);
	        mPaintPath.setDither(true);
		}

		public void fill(Canvas canvas) {
			if (isFinished()) {
				// Shades a finished band with vertical-offset copies of the diagonal, from -r+1 to
				// r-1, i.e. 159 lines for r = 80.
				for (float xi = -mR + 1; xi < mR; xi++) {
					canvas.drawLine(mX1 + xi, mY1, mX2 + xi, mY2, mPaintFill);
				}
			}
		}

		private void drawCross(Canvas canvas, float x, float y) {
			canvas.drawLine(x - POINT_CROSS_SIZE, y - POINT_CROSS_SIZE,
					x + POINT_CROSS_SIZE, y + POINT_CROSS_SIZE, mPaintFrame);
			canvas.drawLine(x + POINT_CROSS_SIZE, y - POINT_CROSS_SIZE,
					x - POINT_CROSS_SIZE, y + POINT_CROSS_SIZE, mPaintFrame);
		}

		public void drawFrame(Canvas canvas) {
			canvas.drawLine(mX1 - mR, mY1, mX2 - mR, mY2, mPaintFrame);
			canvas.drawLine(mX1 + mR, mY1, mX2 + mR, mY2, mPaintFrame);
			
			float x1 = (mX1 + mPointTestYTolerant * (mX2 - mX1) / ((mY2 - mY1)));
			float y1 = (mY1 + mPointTestYTolerant);
			drawCross(canvas, x1, y1);
			
			float x2 = (mX2 - mPointTestYTolerant  * (mX2 - mX1) / ((mY2 - mY1)));
			float y2 = (mY2 - mPointTestYTolerant);
			drawCross(canvas, x2, y2);									
		}

		public void drawPath(Canvas canvas) {
			canvas.drawPath(mPath, mPaintPath);
		}		
		
		/**
		 * Accepts a point inside the vertical span when its horizontal distance to the line at
		 * that y is under mR, e.g. y = 960 on mLine1 gives x0 = 540, so x must lie between 460 and
		 * 620.
		 */
		public boolean testInRange(float x, float y) {
			boolean ret = false;
			if (mY1 <= y && y <= mY2) {
				float x0 = ((mX2 - mX1) * (y - mY1) / (mY2 - mY1) + mX1);
				Log.d(TAG, "DiagonalLine.testInRange : x0=" + x0 + ", x=" + x + ", y=" + y);
				if (Math.abs(x - x0) < mR) {
					ret = true;
				}
			}
			
			return ret;
		}

		private boolean testInPoint1(float x, float y) {
			boolean ret = false;
			// Start zone: above mY1 + 15 + 70 = 85 px and within mR horizontally of the line at
			// that height.
			if (y < (mY1 + (POINT_CROSS_SIZE + mPointTestYTolerant))) {
				float x_ = (mX1 + (y - mY1) * (mX2 - mX1) / (mY2 - mY1));
				Log.d(TAG, "DiagonalLine.testInPoint1 : x_=" + x_);
				if (Math.abs(x - x_) < mR) {
					ret = true;
				}
			}

			return ret;
		}
		
		private boolean testInPoint2(float x, float y) {
			boolean ret = false;
			// End zone: the 85 px strip above mY2, with the line's x found by stepping back from
			// (mX2, mY2).
			if (y > (mY2 - (POINT_CROSS_SIZE + mPointTestYTolerant))) {
				float x_ = (mX2 + (y - mY2) * (mX2 - mX1) / (mY2 - mY1));
				Log.d(TAG, "DiagonalLine.testInPoint2 : x_=" + x_);
				if (Math.abs(x - x_) < mR) {
					ret = true;
				}
			}

			return ret;
		}

		/**
		 * The else-if marks at most one end per call, and a vibration signals each newly reached
		 * end.
		 */
		public void testMarked(float x, float y) {
			if (mPoint1Marked == false && testInPoint1(x, y)) {
				Log.d(TAG, "DiagonalLine.touchDown : mPoint1Marked");
				mPoint1Marked = true;
				mVibrator.vibrate(VIBRATOR_PERIOD_TOUCHED);
			} else if (mPoint2Marked == false && testInPoint2(x, y)) {
				Log.d(TAG, "DiagonalLine.touchDown : mPoint2Marked");
				mPoint2Marked = true;
				mVibrator.vibrate(VIBRATOR_PERIOD_TOUCHED);
			}
		}

		/**
		 * A stroke can only begin when an end mark is set, either earned by this touch or still
		 * held from before.
		 */
		public boolean touchDown(float x, float y) {
			boolean ret = false;
			if (!isFinished()) {
				testMarked(x, y);				

				if (isTouched()) {
					Log.d(TAG, "DiagonalLine.touchDown : moveTo(" + x + "," + y + ")");
					mPath.moveTo(x, y);
					mX = x;
					mY = y;					
					mTouched = true;
					if (x != old_x) {
						old_x = x;
					}
					if (y != old_y) {
						old_y = y;
					}					
					ret = true;
				}
			}

			return ret;
		}
		
		public boolean touchMove(float x, float y) {
			boolean ret = false;
			if (isFinished()) {
				ret = false;
			} else if (Math.abs(y - old_y) > 199 ) {
		        ret = clear();
			} else if (isTouched() && testInRange(x, y)) {
				Log.d(TAG, "DiagonalLine.touchMove : x=" + x + ", y=" + y);					
		        float cntrX = (mX + x) / 2;
		        float cntrY = (mY + y) / 2;
				mPath.quadTo(mX, mY, cntrX, cntrY);
				mX = x;
				mY = y;
				testMarked(x, y);
				
				if (isFinished()) {
					mVibrator.vibrate(VIBRATOR_PERIOD_FINISH);
				}
				
				if (x != old_x) {
					old_x = x;
				}
				if (y != old_y) {
					old_y = y;
				}
				ret = true;
			} else {
		        ret = clear();
			}

			return ret;
		}
		
		public boolean touchUp() {
			return clear();
		}
		
		public boolean clear() {
			boolean ret = false;
			if (mTouched) {
				Log.d(TAG, "DiagonalLine.clear");		
				mPath.rewind();
				// Once both ends are reached the marks are kept, so later strokes cannot undo a
				// finished line.
				if (!isFinished()) {
					mPoint1Marked = false;
					mPoint2Marked = false;
				}
				mTouched = false;
				ret = true;
			}
			
			return ret;
		}
		
		public boolean isFinished() {
			return (mPoint1Marked && mPoint2Marked);
		}
		
		/**
		 * True once either end has been reached; touchDown and touchMove only draw while this
		 * holds.
		 */
		public boolean isTouched() {
			return (mPoint1Marked || mPoint2Marked);
		}
	}
}
