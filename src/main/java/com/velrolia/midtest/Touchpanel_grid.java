/*
 * Runs a full-screen touch test: the display is split into a 9-column by 13-row grid, each cell
 * the finger crosses is filled blue, and a red smoothed stroke traces the current gesture. MyView
 * passes each touch to the shared Grid, which maps the point to a cell, counts newly marked cells
 * and builds the stroke path. When every cell is marked, the activity records success and closes
 * after one second. A 60-second timer started in onCreate closes it anyway, with -1 if the grid is
 * incomplete. Status-bar expansion is disabled while the test is up, and the listed hardware keys
 * are swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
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

public class Touchpanel_grid extends Activity {

    private Vibrator mVibrator;
    /**
     * Set once, by MyView.testFinished when all cells are marked; mTask reads it to choose the
     * result code, and dispatchTouchEvent then ignores all further touches.
     */
    private boolean  mTestResult = false;
    private Handler  mHandler = new Handler();
    private Grid     mGrid;
    //add for disable statusbar
    private StatusBarManager mStatusBarManager;

    /**
     * Posted twice: once in onCreate as a 60-second timeout, and again one second after the grid
     * is complete. Whichever runs first finishes the activity, and onDestroy removes any post
     * still pending. It reports 1 when every cell was marked and -1 when time ran out first.
     */
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            if(mTestResult){
                destroy(1);
            }else{
                destroy(-1);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new MyView(this));

        //add for disable statusbar
        mStatusBarManager = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);

        if(mStatusBarManager == null){

	        Log.d("Touchpanel_grid","alexlee mStatusBarManager == null");

        }else{

	         // Only DISABLE_EXPAND is set, so the status bar stays visible but can't be pulled
	         // down while the test runs.
	         int flags = 0;

	         flags |= StatusBarManager.DISABLE_EXPAND;

	         mStatusBarManager.disable(flags);

	   }

        mVibrator = (Vibrator)getSystemService(
                               Context.VIBRATOR_SERVICE);
        mHandler.postDelayed(mTask, 60000);
    }

    @Override
    public void onDestroy(){

	  //add for enable statusbar
        if(mStatusBarManager == null){

	        Log.d("Touchpanel_grid","alexlee mStatusBarManager == null");

        }else{

	         // An empty flag set lifts the expand restriction applied in onCreate.
	         int flags = 0;

	         mStatusBarManager.disable(flags);

	   }

	   // Drops a pending mTask so neither the timeout nor the success delay fires after the
	   // activity is gone.
	   mHandler.removeCallbacks(mTask);
	   super.onDestroy();
    }

    /**
     * Hands result (1 or -1, as chosen by mTask) back to the caller with an empty Intent and
     * closes the activity.
     */
    public void destroy(int result){
        Intent mIntent = new Intent();
        setResult(result, mIntent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true for each listed key consumes it, so back, home, volume and similar keys
        // do nothing during the test; all other keys get the default handling.
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
	     case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Full-screen view that sizes the grid from the display metrics, draws it and routes touches
     * to the Grid.
     */
    public class MyView extends View {
        private int mWidthPixels;
        private int mHeightPixels;

        public MyView(Context context) {
            super(context);
            init();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Log.d("Touchpanel_grid", "onDraw()");
            draw(canvas);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // After success every touch is consumed with no change. Otherwise processEvent handles
            // down, move, up and cancel, and only other actions fall through to the normal View
            // dispatch.
            return (mTestResult || processEvent(event)) ?
                   true : super.dispatchTouchEvent(event);
        }

        private void init() {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWidthPixels  = dm.widthPixels;
            mHeightPixels = dm.heightPixels;

            // Cell size comes from the whole display, not the view bounds: on a 720x1280 display a
            // cell is 720/9 = 80 px wide and 1280/13 ≈ 98.5 px tall.
            float cw = mWidthPixels  / 9f;
            float ch = mHeightPixels / 13f;
            mGrid = new Grid(cw, ch);

            // Creates all 117 cells, with row y from 0 to 12 and column x from 0 to 8; Grid.add
            // skips any row/column pair that already exists.
            for(int x = 0; x < 9; x++){
                for(int y = 0; y < 13; y++){
                    mGrid.add(y, x);
                }
            }

            for(int x = 0; x < 13; x++){
                for(int y = 0; y < 9; y++){
                    mGrid.add(x, y);
                }
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Clears to white, then fills marked cells before drawing the frames, so the black
            // borders stay on top of the blue fill.
            canvas.drawColor(0xFFFFFFFF);
            mGrid.fill(canvas);
            mGrid.draw(canvas);
        }

        private boolean processEvent(MotionEvent event) {
            Log.d("Touchpanel_grid", "processEvent()");
            float x = event.getX();
            float y = event.getY();

            // Down and move redraw and check for completion only when Grid reports a change; up
            // and cancel just drop the current stroke.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mGrid.touchDown(x, y)) {
                        invalidate();
                        testFinished();
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (mGrid.touchMove(x, y)) {
                        invalidate();
                        testFinished();
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mGrid.touchUp()) {
                        invalidate();
                    }
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Runs after each touch that changed the grid. Once all cells are marked, it sets
         * mTestResult and schedules mTask one second later, which then finishes with result 1.
         */
        private void testFinished() {
            if(mGrid.isFinished()){
                Log.d("Touchpanel_grid", "MyView.testFinished");
                mTestResult = true;
                mHandler.postDelayed(mTask, 1000);
            }
        }
    }

    /**
     * Outcome of Grid.mark: None when the point maps to no cell, Old when the cell was already
     * marked, New when this call marked it.
     */
    enum MarkedState {
        None,
        Old,
        New
    };

    /**
     * Holds the cells, the marked-cell count and the stroke path; MyView's touch handling and
     * drawing both use it.
     */
    private class Grid {
        private final ArrayList<Cell> mList = new ArrayList<Cell>();
        private final Path  mPath = new Path();
        private final Paint mPaintFrame = new Paint();
        private final Paint mPaintFill  = new Paint();
        private final Paint mPaintPath  = new Paint();
        /**
         * Incremented only when a cell goes from unmarked to marked, so it never exceeds
         * mList.size().
         */
        private int mCellMarkedNum;
        private float mCellWidth;
        private float mCellHeight;
        /**
         * Last point added to the stroke; it is the control point for the next curve segment.
         */
        private float mX, mY;
        /**
         * True while a stroke is in progress; clear resets it and rewinds the path.
         */
        private boolean mTouched;

        public Grid(float cw, float ch) {
            mCellWidth  = cw;
            mCellHeight = ch;
            mCellMarkedNum = 0;
            mTouched = false;
            init();
        }

        private void init() {
            mPaintFrame.setAntiAlias(false);
            mPaintFrame.setStrokeWidth(2f);
            mPaintFrame.setDither(true);
            mPaintFrame.setStyle(Paint.Style.STROKE);
            mPaintFrame.setColor(0xFF000000);

            mPaintFill.setAntiAlias(false);
            mPaintFill.setDither(true);
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(0xFF0000FF);

            mPaintPath.setAntiAlias(true);
            mPaintPath.setColor(0xFFFF0000);
            mPaintPath.setStyle(Paint.Style.STROKE);
            mPaintPath.setStrokeJoin(Paint.Join.ROUND);
            mPaintPath.setStrokeCap(Paint.Cap.ROUND);
            mPaintPath.setStrokeWidth(10);
            mPaintPath.setDither(true);
        }

        private MarkedState mark(float x, float y) {
            // Integer division finds the cell: with 80 px cells, x=250 gives column 3. A point at
            // or beyond the right or bottom edge gives column 9 or row 13, which no cell has, so
            // None is returned.
            int ix = (int)(x / mCellWidth);
            int iy = (int)(y / mCellHeight);
            Cell cell = findCell(iy, ix);
            if(cell == null) return MarkedState.None;

            if(!cell.getMarked()) {
                cell.setMarked(true);
                mCellMarkedNum += 1;
                return MarkedState.New;
            }

            return MarkedState.Old;
        }

        private void fill(Canvas canvas) {
            int size = mList.size();

            for(int i = 0; i < size; i++){
                Cell cell = mList.get(i);
                cell.fill(canvas);
            }
            canvas.drawPath(mPath, mPaintPath);
        }

        private void draw(Canvas canvas) {
            int size = mList.size();

            for(int i = 0; i < size; i++){
                Cell cell = mList.get(i);
                cell.draw(canvas);
            }
            canvas.drawPath(mPath, mPaintPath);
        }

        /**
         * Linear scan over the cells; returns null when no cell matches, which mark treats as a
         * point off the grid.
         */
        public Cell findCell(int row, int col) {
            int size = mList.size();

            for(int i = 0; i < size; i++){
                Cell cell = mList.get(i);
                if(cell.test(row, col)){
                    return cell;
                }
            }
            return null;
        }

        /**
         * Adds a cell only if its row/column pair is new, keeping one cell per position so
         * isFinished can compare the list size with the marked count. A duplicate is logged and
         * the existing cell is returned.
         */
        public Cell add(int row, int col) {
            Cell cell = findCell(row, col);
            if(cell == null){
                cell = new Cell(row, col);
                mList.add(cell);
            }else{
                Log.d("Touchpanel_grid", "Cell.add [1] : row=" + row
                        + "col=" + col);
            }
            return cell;
        }

        /**
         * Starts a new stroke at the touch point if it lands on a cell. Returns false once the
         * grid is finished or when the point is off the grid.
         */
        public boolean touchDown(float x, float y) {
            if(isFinished()) return false;

            MarkedState ms = mark(x, y);
            if(ms == MarkedState.New || ms == MarkedState.Old){
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                mTouched = true;
                return true;
            }
            return false;
        }

        public boolean touchMove(float x, float y) {
            if(isFinished()) return false;

            MarkedState ms = mark(x, y);
            if(ms == MarkedState.New || ms == MarkedState.Old){
                // Each segment is a quadratic curve with the last point as control, ending at the
                // midpoint of the last and current points, for a smooth line: last (100,100) and
                // current (120,140) end the segment at (110,120). If no stroke is active, for
                // example after the finger left the grid, a new one starts here.
                if(mTouched){
                    float cx = (mX + x) / 2;
                    float cy = (mY + y) / 2;
                    mPath.quadTo(mX, mY, cx, cy);
                }else{
                    mPath.moveTo(x, y);
                    mTouched = true;
                }
                mX = x;
                mY = y;

                // Vibrates for 400 ms when this move marked the last cell.
                if(isFinished()){
                    mVibrator.vibrate(400);
                }
                return true;
            }else if(ms == MarkedState.None){
                return clear();
            }
            return false;
        }

        public boolean touchUp() {
            return clear();
        }

        /**
         * Returns whether anything was cleared, so callers know whether to redraw.
         */
        public boolean clear() {
            if(mTouched) {
                mPath.rewind();
                mTouched = false;
                return true;
            }
            return false;
        }

        /**
         * True when every cell is marked; with 117 cells this holds once mCellMarkedNum reaches
         * 117.
         */
        public boolean isFinished() {
            return mList.size() == mCellMarkedNum;
        }

        /**
         * One grid position. Its pixel rectangle is column and row times the cell size: with
         * 80x100 px cells, column 3, row 5 spans x 240-320 and y 500-600.
         */
        private class Cell {
            private int mCol;
            private int mRow;
            private boolean mMarked;

            public Cell(int row, int col) {
                mCol = col;
                mRow = row;
                mMarked = false;
            }

            private void fill(Canvas canvas) {
                float x = mCellWidth  * mCol;
                float y = mCellHeight * mRow;
                float x2= x + mCellWidth;
                float y2= y + mCellHeight;

                if(mMarked){
                    canvas.drawRect(x, y, x2, y2, mPaintFill);
                }
            }

            /**
             * Outlines the cell with four lines; neighbouring cells draw over the same shared
             * edges.
             */
            private void draw(Canvas canvas) {
                float x = mCellWidth  * mCol;
                float y = mCellHeight * mRow;
                float x2= x + mCellWidth;
                float y2= y + mCellHeight;
                canvas.drawLine(x, y, x, y2, mPaintFrame);
                canvas.drawLine(x, y, x2, y, mPaintFrame);
                canvas.drawLine(x, y2, x2, y2, mPaintFrame);
                canvas.drawLine(x2, y, x2, y2, mPaintFrame);
            }

            private boolean getMarked() {
                return mMarked;
            }

            private void setMarked(boolean value) {
                Log.d("Touchpanel_grid", "Cell.setMarked : mRow=" + mRow
                        + ", mCol=" + mCol);
                mMarked = value;
            }

            private boolean test(int row, int col) {
                return (row == mRow && col == mCol);
            }
        }
    }
}
