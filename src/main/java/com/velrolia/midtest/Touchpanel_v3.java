/*
 * Runs a touch-panel test activity in which the screen is split into a 17-row by 9-column grid,
 * and only the cells on rows 0, 4, 8, 12, 16 and columns 0, 2, 4, 6, 8 must be swiped across until
 * every one is marked. MyView forwards touch events to Grid, which maps each point to a cell,
 * marks it, records the finger trail as a Path and reports whether anything changed so the view
 * redraws. When Grid reports all cells marked, the activity sets mTestResult and moves its pending
 * task to one second, so it finishes with result 1. If the 60-second timeout set in onCreate fires
 * first, it finishes with -1. DiagonalLine keeps its own band, end-point marks and trail in the
 * same style.
 */
package com.velrolia.midtest;

import android.app.Activity;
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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;


public class Touchpanel_v3 extends Activity {
	private static final String TAG = "Touchpanel_v3";
	private Grid mGrid;
        private Vibrator mVibrator;
	/**
	 * The screen is cut into 17 rows by 9 columns; MyView.init sizes each cell as screen size
	 * divided by these, e.g. 1080 px wide gives 120 px columns.
	 */
	private static final int GRID_ROW_NUM = 17;
	private static final int GRID_COL_NUM = 9;
	/**
	 * Bounding box of the current stroke, reset to the touch point by Grid.touchDown and widened
	 * by Grid.touchMove; Grid.mark reads it. It is reset only on the next touch down, not when a
	 * move leaves the lattice.
	 */
	float Xmin = 0.00f, Xmax = 0.00f, Ymin = 0.00f, Ymax = 0.00f;
  	/**
  	 * Cell width and height, written by MyView.init.
  	 */
  	float mWidth=0.0f,mHeight=0.0f;                 
	private static final int VIBRATOR_PERIOD_TOUCHED = 100;
	private static final int VIBRATOR_PERIOD_FINISH = 400;
	private static final int DIAGONAL_LINE_RADIUS = 43;

        /**
         * Set true only by MyView.testFinished; once true, touches are consumed unprocessed and
         * the pending task reports 1.
         */
        private boolean mTestResult = false;

    	@Override
    	protected void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	setContentView(new MyView(this));
        	mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// Time limit: unless testFinished replaces this post, the task runs after 60 000 ms and,
		// with mTestResult still false, finishes with -1.
		mHandler.postDelayed(mTask,60*1000);
    	}

    	@Override
    	protected void onDestroy() {
        	// Drops a pending timeout or success post so setResult and finish are not run after
        	// the activity is gone.
        	mHandler.removeCallbacks(mTask);
        	super.onDestroy();
    	}

    	@Override
    	public boolean onCreateOptionsMenu(Menu menu) {
        	return true;
    	}

	/**
	 * Hands the result back to the caller through setResult with an empty Intent, then closes;
	 * mTask passes 1 or -1.
	 */
	public void destroy(int result) {
		Intent intent = new Intent();
		setResult(result, intent);
		finish();
	}

	/**
	 * Created on the thread that constructs the activity, so mTask runs on the same thread as the
	 * touch handling that sets mTestResult.
	 */
	private Handler mHandler = new Handler();
        /**
         * The pending post finishes the activity. The result depends only on mTestResult
         * at that moment.
         */
        private Runnable mTask = new Runnable() { 
           public void run() { 
                // True only after the grid was completed (result 1); otherwise this run is the
                // 60-second timeout (result -1).
                if(mTestResult)
		    destroy(1);
                else
		    destroy(-1);
           } 
        }; 


	// Hardware keys are swallowed so they can't interrupt the test
	@Override
        public boolean dispatchKeyEvent(KeyEvent event){
	    boolean retValue = true;
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_CALL:
                    case KeyEvent.KEYCODE_POWER:
                    case KeyEvent.KEYCODE_ENDCALL:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_FOCUS:
                        retValue = true;
                        break;
                    default:
                        retValue = super.dispatchKeyEvent(event);
                        break;
                }
                return retValue;
        }

    	/**
    	 * Full-screen view holding only the screen size; the cell layout is created once in init,
    	 * and all touch and drawing work goes to the activity's mGrid.
    	 */
    	public class MyView extends View {
		private int mWidthPixels,mHeightPixels;
        	public MyView(Context context) {
            		super(context);
            		init();
        	}

        	@Override
        	protected void onDraw(Canvas canvas) {
            		super.onDraw(canvas);
Log.d(TAG,"onDraw()");
            		// Routes to the overridden draw below, which paints everything itself.
            		draw(canvas);
        	}

        	@Override
        	public boolean dispatchTouchEvent(MotionEvent event) {
            		// Once the test has passed, every touch is consumed without reaching the grid,
            		// so nothing changes during the one-second wait before finishing. Action types
            		// processEvent does not handle fall through to normal View dispatch.
            		if (mTestResult || processEvent(event))
                		return true;
            		else
                		return super.dispatchTouchEvent(event);
        	}
        
        	private void init() {
			DisplayMetrics dm = new DisplayMetrics();
			// Cell size comes from the display size, read at construction before the view has been
			// measured.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mWidthPixels = dm.widthPixels;
			mHeightPixels = dm.heightPixels;

			float cellWidth = mWidthPixels/(float)GRID_COL_NUM;
                	float cellHeight= mHeightPixels/(float)GRID_ROW_NUM;
                	mHeight = cellHeight;
                	mWidth = cellWidth;

                	mGrid = new Grid(cellWidth, cellHeight);
                	// Five full rows (0, 4, 8, 12, 16) of 9 cells each: 45 cells.
                	for(int col=0; col<GRID_COL_NUM; col++) {
                    		mGrid.add(0,col);
                    		mGrid.add(4,col);
                   		mGrid.add(8,col);
                   		mGrid.add(12,col);
                   		mGrid.add(16,col);
                	}
                	// Five full columns (0, 2, 4, 6, 8) of 17 cells: 85 adds, of which the 25 row
                	// and column crossings already exist and are returned by Grid.add, leaving 105
                	// distinct cells to mark.
                	for(int row=0; row<GRID_ROW_NUM; row++) {
                    		mGrid.add(row,0);
                    		mGrid.add(row,2);
                    		mGrid.add(row,4);
                    		mGrid.add(row,6);
                    		mGrid.add(row,8);
                	}
        	}

        	@Override
        	public void draw(Canvas canvas) {
            		// Order matters: background first, then marked cells filled in blue with the
            		// trail, then cell outlines and the trail again so the red trail sits above
            		// the frames.
            		canvas.drawColor(Color.WHITE);
            		mGrid.fill(canvas); 
            		mGrid.draw(canvas);
        	}

		private boolean processEvent(MotionEvent event) {
			// true tells dispatchTouchEvent the event was consumed; only action types other than
			// down, move, up and cancel return false.
			boolean ret = true;
Log.d(TAG,"processEvent()");
                	float x = event.getX();
                	float y = event.getY();
                	switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Grid returns true when its marks or trail changed, the only case that
                        // needs a redraw and a completion check.
                        if(mGrid.touchDown(x,y)) {
                            invalidate();
                            testFinished();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(mGrid.touchMove(x,y)) {
                            invalidate();
                            testFinished();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting or cancelling ends the stroke: the trail is erased but marked cells
                    // stay marked.
                    case MotionEvent.ACTION_CANCEL:
                        if(mGrid.touchUp())
                            invalidate();
                        break;
                    default:
                        ret = false;
                        break;
                	}
                	return ret;
            	}

		private void testFinished() {
                	// Called after every down or move that changed the grid; the check sits here
                	// so the activity can record the result.
                	if(mGrid.isFinished()) {
                            Log.d(TAG,"MyView.testFinished");
                            mTestResult = true;
                    	    // Replaces the 60-second timeout with a 1-second post, so the
                    	    // completed grid stays on screen briefly before mTask finishes with
                    	    // result 1; removing first leaves a single pending post.
                    	    mHandler.removeCallbacks(mTask);
                    	    mHandler.postDelayed(mTask,1000);
                	}
       		}
	}

    // A diagonal band between (x1,y1) and (x2,y2); finished once both end points are reached in one stroke
    public class DiagonalLine {
        private static final float STROKE_WIDTH_FRAME      = 2;
        private static final float STROKE_WIDTH_PATH       = 10;
        private static final float POINT_CROSS_SIZE        = 15;
        /**
         * Distance in y from each end to the cross drawn by drawFrame; the end zones in
         * testInPoint1 and testInPoint2 reach this plus POINT_CROSS_SIZE, i.e. 85 px, in from each
         * end.
         */
        private static final float POINT_TEST_Y_TOLERANT   = 70;
        private static final int COLOR_FRAME              = Color.BLACK;
        private static final int COLOR_PATH               = Color.GREEN;
        private static final int COLOR_FILL               = Color.BLUE;

        private boolean mTouched;
        private float mX,mY;
        private final Path mPath = new Path();
        private Paint mPaintFrame = new Paint();
        private Paint mPaintFill  = new Paint();
        private final Paint mPaintPath  = new Paint();
        /**
         * End points of the band's centre line; the geometry takes mY1 < mY2, since testInRange
         * only accepts y between them and each interpolation divides by mY2 - mY1.
         */
        private float mX1,mY1,mX2,mY2;
        /**
         * Half-width of the band, measured horizontally rather than perpendicular to the line.
         */
        private float mR;
        private float mPointTestYTolerant;
        /**
         * Marks for the two end zones; isTouched means at least one is set, isFinished means both.
         */
        private boolean mPoint1Marked;
        private boolean mPoint2Marked;

        public DiagonalLine(float x1, float y1, float x2, float y2, float r) {
            mX1 = x1;
            mY1 = y1;
            mX2 = x2;
            mY2 = y2;
            mR = r;
            mPointTestYTolerant = POINT_TEST_Y_TOLERANT;
            mPoint1Marked = false;
            mPoint2Marked = false;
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
            if(isFinished()) {
                // Paints the finished band as one-pixel lines parallel to the centre line at every
                // horizontal offset strictly inside ±mR; with r = 43 that is offsets -42 to 42, 85
                // lines.
                for(float x = -mR + 1; x < mR; x += 1) {
                    canvas.drawLine(mX1 + x, mY1, mX2 + x, mY2, mPaintFill);
                }
            }
        }

        private void drawCross(Canvas canvas, float x, float y) {
            canvas.drawLine(x - POINT_CROSS_SIZE, y - POINT_CROSS_SIZE, x + POINT_CROSS_SIZE, y + POINT_CROSS_SIZE, mPaintFrame);
            canvas.drawLine(x + POINT_CROSS_SIZE, y - POINT_CROSS_SIZE, x - POINT_CROSS_SIZE, y + POINT_CROSS_SIZE, mPaintFrame);
        }

        public void drawFrame(Canvas canvas) {
            // Band edges are the centre line shifted by mR to each side horizontally.
            canvas.drawLine(mX1 - mR, mY1, mX2 - mR, mY2, mPaintFrame);
            canvas.drawLine(mX1 + mR, mY1, mX2 + mR, mY2, mPaintFrame);

            float x = mX1 + mPointTestYTolerant * (mX2 - mX1) / (mY2 - mY1);
            float y = mY1 + mPointTestYTolerant;
            drawCross(canvas, x, y);

            // Same construction, 70 px above the second end.
            x = mX2 - mPointTestYTolerant * (mX2 - mX1) / (mY2 - mY1);
            y = mY2 - mPointTestYTolerant;
            drawCross(canvas, x, y);
        }

        public void drawPath(Canvas canvas) {
            canvas.drawPath(mPath, mPaintPath);
        }

        public boolean testInRange(float x, float y) {
            boolean ret = false;
            if(mY1 <= y && y <= mY2) {
                // Centre-line x at this y by linear interpolation; e.g. ends (0,0) and (100,200)
                // give x0 = 50 at y = 100, so with mR = 43 any x strictly between 7 and 93 is
                // inside.
                float x0 = (mX2 - mX1) * (y - mY1) / (mY2 - mY1) + mX1;
Log.d(TAG,"DiagonalLine.testInRange : x0="+x0+", x="+x+", y="+y);
                if(Math.abs(x - x0) < mR)
                    ret = true;
            }
            return ret;
        }

        private boolean testInPoint1(float x, float y) {
            boolean ret = false;
            float h = mPointTestYTolerant + POINT_CROSS_SIZE;
            // End zone 1 is everything above mY1 + 85 within mR of the extended centre line; there
            // is no lower bound on y, so points above the first end count too.
            if(y < mY1 + h) {
                float xOnLine = mX1 + (y - mY1) * (mX2 - mX1) / (mY2 - mY1);
Log.d(TAG,"DiagonalLine.testInPoint1 : x_="+xOnLine);
                if(Math.abs(x - xOnLine) < mR)
                    ret = true;
            }
            return ret;
        }

        private boolean testInPoint2(float x, float y) {
            boolean ret = false;
            float h = mPointTestYTolerant + POINT_CROSS_SIZE;
            // End zone 2 mirrors zone 1: everything below mY2 - 85 within mR of the extended line,
            // with no upper bound on y.
            if(y > mY2 - h) {
                float xOnLine = mX2 + (y - mY2) * (mX2 - mX1) / (mY2 - mY1);
Log.d(TAG,"DiagonalLine.testInPoint2 : x_="+xOnLine);
                if(Math.abs(x - xOnLine) < mR)
                    ret = true;
            }
            return ret;
        }

        public void testMarked(float x, float y) {
            // At most one end is marked per call, and an end already marked is not tested again;
            // each new mark vibrates for 100 ms.
            if(!mPoint1Marked && testInPoint1(x, y)) {
Log.d(TAG,"DiagonalLine.touchDown : mPoint1Marked");
                mPoint1Marked = true;
                mVibrator.vibrate(VIBRATOR_PERIOD_TOUCHED);
            } else if(!mPoint2Marked && testInPoint2(x, y)) {
Log.d(TAG,"DiagonalLine.touchDown : mPoint2Marked");
                mPoint2Marked = true;
                mVibrator.vibrate(VIBRATOR_PERIOD_TOUCHED);
            }
        }

        public boolean touchDown(float x, float y) {
            boolean ret = false;
            if(!isFinished()) {
                testMarked(x, y);
                // A stroke can only start inside an end zone or after one was marked; otherwise
                // the touch is ignored and false is returned.
                if(isTouched()) {
Log.d(TAG,"DiagonalLine.touchDown : moveTo("+x+","+y+")");
                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;
                    mTouched = true;
                    ret = true;
                }
            }
            return ret;
        }

        public boolean touchMove(float x, float y) {
            boolean ret;
            if(isFinished()) {
                ret = false;
            } else if(isTouched() && testInRange(x, y)) {
Log.d(TAG,"DiagonalLine.touchMove : x="+x+", y="+y);
                // Smooths the trail: the previous point is the control point and the midpoint to
                // the new point is the end, so the curve always stops halfway behind the finger.
                float cX = (mX + x)/2;
                float cY = (mY + y)/2;
                mPath.quadTo(mX, mY, cX, cY);
                mX = x;
                mY = y;
                testMarked(x, y);
                if(isFinished())
                    mVibrator.vibrate(VIBRATOR_PERIOD_FINISH);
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
            // Only a stroke that touchDown started is cleared, and the return tells the caller
            // whether a redraw is needed. A finished line keeps its marks, so it stays filled.
            if(mTouched) {
Log.d(TAG,"DiagonalLine.clear");
                mPath.rewind();
                if(!isFinished()) {
                    mPoint1Marked = false;
                    mPoint2Marked = false;
                }
                mTouched = false;
                ret = true;
            }
            return ret;
        }

        public boolean isFinished() {
            return mPoint1Marked && mPoint2Marked;
        }

        public boolean isTouched() {
            return mPoint1Marked || mPoint2Marked;
        }
    }

    /**
     * Holds the lattice cells, the count of marked ones and the current finger trail; cell
     * geometry is row and column times the fixed cell size, so cells store no coordinates.
     */
    private class Grid {
        private static final float STROKE_WIDTH_FRAME   = 2;
        private static final float STROKE_WIDTH_PATH    = 10;
        private static final int COLOR_FRAME            = Color.BLACK;
        private static final int COLOR_PATH             = Color.RED;
        private static final int COLOR_FILL             = Color.BLUE;

        private final ArrayList<Cell> mList = new ArrayList<Cell>();
        private final Path mPath = new Path();
        private final Paint mPaintFrame = new Paint();
        private final Paint mPaintFill  = new Paint();
        private final Paint mPaintPath  = new Paint();
        private float mCellWidth;
        private float mCellHeight;
        /**
         * Number of cells that went from unmarked to marked; cells are never unmarked, so it only
         * grows and equals mList.size() exactly when every cell is marked.
         */
        private int mCellMarkedNum;
        private float mX,mY;
        /**
         * True while mPath holds a started trail; clear resets it so the next accepted point
         * begins a new subpath with moveTo.
         */
        private boolean mTouched;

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
                // Cell rectangle from its index: with 120 px columns, column 2 spans x 240 to 360.
                float l = mCellWidth * mCol;
                float t = mCellHeight * mRow;
                float r = l + mCellWidth;
                float b = t + mCellHeight;
                if(mMarked)
                   canvas.drawRect(l, t, r, b, mPaintFill);
           }

           private void draw(Canvas canvas) {
                float l = mCellWidth * mCol;
                float t = mCellHeight * mRow;
                float r = l + mCellWidth;
                float b = t + mCellHeight;

                canvas.drawLine(l,t,l,b,mPaintFrame);
                canvas.drawLine(l,t,r,t,mPaintFrame);
                canvas.drawLine(l,b,r,b,mPaintFrame);
                canvas.drawLine(r,t,r,b,mPaintFrame);
           }

           private boolean getMarked() {return mMarked;}

           private void setMarked(boolean value) {
                Log.d(TAG,"Cell.setMarked : mRow="+mRow+", mCol="+mCol);
                mMarked = value;
           }

           /**
            * Identity check used by findCell; cells compare by row and column only.
            */
           private boolean test(int row, int col){return ((row==mRow) && (col==mCol));}
        }

        public Grid(float cellWidth,float cellHeight) {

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

        // A new cell is only marked while the stroke stays within 60px along at least one axis
        private MarkedState mark(float x1, float y1) {
            MarkedState state;
            // Truncating division maps a point to its cell, e.g. with 120 px cells x = 250 gives
            // column 2; indices with no lattice cell yield None.
            int col = (int)(x1/mCellWidth);
            int row = (int)(y1/mCellHeight);
            Cell cell = findCell(row,col);
            if(cell != null) {
                // With the 60 px rule, a stroke from (100,100) to (170,170) has a 70 by 70 box, so
                // the cells it crosses stay unmarked, yet Old still lets the trail continue.
                if(cell.getMarked() || (Xmax-Xmin>60 && Ymax-Ymin>60)) 
			state = MarkedState.Old;
                else {
		    cell.setMarked(true);
                    mCellMarkedNum ++;
                    state = MarkedState.New;
		}
			
            } else
                state = MarkedState.None;
            return state;
        }

        private void fill(Canvas canvas) {
            Cell c;
            int len = mList.size();
            for(int i=0; i<len; i++){
                c = mList.get(i);
                c.fill(canvas);
            }
            canvas.drawPath(mPath,mPaintPath);
        }

        private void draw(Canvas canvas) {
            Cell c;
            int len = mList.size();
            for(int i=0; i<len; i++){
                c = mList.get(i);
                c.draw(canvas);
            }
            canvas.drawPath(mPath,mPaintPath);
        }

        public Cell findCell(int row,int col) {
            Cell c;
            int len = mList.size();
            // Linear scan over all cells, run on every add and every touch point.
            for(int i=0; i<len; i++) {
                c = mList.get(i);
                if(c.test(row,col)){
                    return c;
		}
            }
            return null;
        }

        public Cell add(int row, int col) {
            Cell c = findCell(row,col);
            // A duplicate is not added again, so the cells where rows and columns cross count only
            // once toward completion.
            if(c == null) {
                c = new Cell(row,col);
                mList.add(c);
            } else {
Log.d(TAG,"Cell.add [1] : row="+row+"col="+col);
            }
            return c;
        }

        public boolean touchDown(float x,float y) {
            boolean ret = false;
            if(!isFinished()) {
		// Each new stroke starts its bounding box at the touch point before mark reads it.
		Xmin=Xmax=x;
		Ymin=Ymax=y;
                MarkedState ms = mark(x,y);
                // A touch down outside the lattice starts no trail and returns false; a later move
                // onto the lattice still starts one through the moveTo branch in touchMove.
                if((ms == MarkedState.New) || (ms == MarkedState.Old)) {
                    mPath.moveTo(x,y);
                    mX = x;
                    mY = y;
                    mTouched = true;
                    ret = true;
                }
            }
            return ret;
        }

        public boolean touchMove(float x,float y) {
            boolean ret = false;

            if(!isFinished()) {
	    // The box grows before mark so the 60 px rule already sees this point.
	    if(x>Xmax) Xmax=x;
	    if(x<Xmin) Xmin=x;
	    if(y>Ymax) Ymax=y;
	    if(y<Ymin) Ymin=y;
                MarkedState ms = mark(x, y);
                if((ms == MarkedState.New) || (ms == MarkedState.Old)) {
                    // mTouched is false after a down outside the lattice or after leaving it, so
                    // the trail restarts here instead of joining across the gap.
                    if(mTouched) {
                        float cX = (mX + x)/2;
                        float cY = (mY + y)/2;
                        mPath.quadTo(mX,mY,cX,cY);
                    } else {
                        mPath.moveTo(x,y);
                        mTouched = true;
                    }
                    mX = x;
                    mY = y; 

                    if(isFinished())
                        mVibrator.vibrate(VIBRATOR_PERIOD_FINISH);
                    ret = true;
                } else if(ms == MarkedState.None) {
                    ret = clear();
                }
            }
            return ret;
    }

    public boolean touchUp() {
		Log.e("test","max-min====="+(Xmax-Xmin));
		if((Xmax-Xmin)>60)	
			Log.e("test","max-min====="+(Xmax-Xmin));
		// Ends the stroke by erasing the trail; the bounding box stays as it is until the next
		// touch down.
		return clear();
       }


    public boolean clear() {
        boolean ret = false;
        if(mTouched) {
            mPath.rewind();
            mTouched = false;
            ret = true;
        }
        return ret;
    }

    public boolean isFinished() {
        // Also true for an empty grid, since 0 equals 0; MyView.init adds all cells before any
        // touch can arrive.
        return (mList.size() == mCellMarkedNum);
    }
}

    /**
     * Result of Grid.mark: None means no lattice cell at the point, Old a lattice cell not newly
     * marked, New a cell marked by this call.
     */
    enum MarkedState {None,Old,New}

}
