/*
 * Runs a touch-panel stroke test: a 9-by-6 grid covers the screen, and 34 of its cells form a
 * snake-shaped lane that the user must cover in one stroke while the device is charging. MyView
 * sizes the cells from the display, registers the lane cells with Grid, and passes touch events to
 * Grid, which marks the cells it hits and records the drawn path; onDraw repaints both. A battery
 * receiver registered in onResume keeps mChanged up to date, and mChanged gates touches and the
 * start dialog. Covering every cell sets mTestResult and finishes with result 1 after one second;
 * lifting the finger too often shows a fail screen; a 50-second timer ends the activity either
 * way.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/*
** Grid
**  ------------>X
** |
** |
** |
** |
**|
**  Y
*/
public class Touchpanel_line extends Activity
{
    private static final String TAG = "Touchpanel_grid";

    /**
     * Cell width is widthPixels/6 and cell height is heightPixels/9; only the 34 cells added in
     * MyView.init take part in the test.
     */
    private static final int GRID_ROW_NUM = 9, GRID_COL_NUM = 6;
    /**
     * Number of counted lifts that ends the attempt; with 1, the first lift before the lane is
     * covered brings up the fail screen.
     */
    private static final int RETRY_TIMES = 1;
    private static final int DIAGONAL_LINE_RADIUS = 43;
    private static final int VIBRATOR_PERIOD_TOUCHED = 100;
    private static final int VIBRATOR_PERIOD_FINISH = 400;

    private Grid mGrid;
    private Vibrator mVibrator;
    /**
     * Kept so that showDialog can tell whether a dialog is already visible.
     */
    AlertDialog mDialog;
    /**
     * True while the last battery broadcast reported charging or full; touch-downs and moves are
     * ignored until it is set.
     */
    boolean mChanged = false;
    /**
     * Lifts counted since the last onResume, compared with RETRY_TIMES.
     */
    private int testTime = 0;

    /**
     * Set once every lane cell is marked; after that, dispatchTouchEvent swallows all touches, so
     * no further lift is counted.
     */
    private boolean mTestResult = false;
    private Handler mHandler = new Handler();
    /**
     * Posted for 50 seconds in onCreate as a timeout, and again for one second by testFinished;
     * whichever runs first ends the activity, and destroy removes the other pending post.
     */
    private Runnable mTask = new Runnable()
    {
        public void run()
        {
            if (mTestResult)
            {
                destroy(1);
            }
            else
            {
                destroy(-1);
            }
        }
    };
    /**
     * Posted 500 ms after the counted lift that ends the attempt, to swap in the fail screen.
     */
    private Runnable mTask2 = new Runnable()
    {
        public void run()
        {		
        	changeView();	
        }
    };
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
        	destroy(1);
        }
    };
    
    /**
     * Fail button on the result screen that changeView installs.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick(View v) {
        	destroy(-1);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new MyView(this));
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mHandler.postDelayed(mTask, 50000);
        showDialog();
    }

    /**
     * Builds a new dialog only when none is showing, so repeated touch-downs while not charging do
     * not stack dialogs.
     */
    private void showDialog() {
        if (mDialog== null || !mDialog.isShowing()) {
            mDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.tp_line))
                    .setMessage(getString(R.string.tp_line_hint))
                    .setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Start listener dismisses the dialog explicitly only while
                            // charging is reported.
                            if (mChanged)
                            {
                                dialog.dismiss();
                            }
                        }
                    })
                    .create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    /**
     * Ends the test with result as the activity result code; the callers here pass 1 for pass and
     * -1 for fail. Clearing every pending callback first keeps a second timeout or a view swap
     * from running after finish.
     */
    public void destroy(int result)
    {
        mHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    private IntentFilter mIntentFilter;
    private StatusBarManager mStatusBarManager;

    public void onResume() 
    {
        super.onResume();

        // Each resume restarts the lift count for a new attempt.
        testTime = 0;

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current status
        // right after registering and mChanged is set without waiting for a change.
        registerReceiver(mIntentReceiver, mIntentFilter);

        //Avoid pulldown the status bar
        try
        {
            // The status bar service is looked up by its string name, and disabling expansion can
            // fail; any exception is only printed and the test goes on.
            mStatusBarManager = (StatusBarManager) getApplicationContext().getSystemService("statusbar");
            mStatusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
        }
        catch(Exception e)
        {
            e. printStackTrace();
        }
    }

    public void onPause() 
    {
        unregisterReceiver(mIntentReceiver);

        //Restore the status bar
        try
        {
            // If onResume could not get the manager, the exception thrown here is caught in the
            // same way.
            mStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
        }
        catch (Exception e)
        {
            e. printStackTrace();
        }

        super.onPause();
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) 
        {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) 
            {
                // Charging and full set mChanged; discharging, not charging, unknown and any other
                // status clear it, as does any other action.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);
				Log.i("TP_Line", "ACTION_BATTERY_CHANGED " + status);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) 
                {
                    mChanged = true;
                } 
                else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) 
                {
                    mChanged = false;
                } 
                else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) 
                {
                    mChanged = false;
                } 
                else if (status == BatteryManager.BATTERY_STATUS_FULL)
                {
                    mChanged = true;
                } 
                
                else 
                {
                    mChanged = false;
                }
            } 
            
            else {
                mChanged = false;
            }
        }
    };

    /**
     * Holds the lane cells, the count marked so far and the path of the current attempt; cells
     * store row and column indices, which are scaled by the cell size when drawn.
     */
    private class Grid
    {
        private static final float STROKE_WIDTH_PATH = 4;

        private static final float STROKE_WIDTH_FRAME = 2;

        private static final int COLOR_FRAME = 0xFF000000;
        private static final int COLOR_PATH = 0xFFFF0000;
        private static final int COLOR_FILL = 0xFF0000FF;
        private static final int COLOR_UNFILL = 0xFF80FFFF;

        private final ArrayList<Cell> mList = new ArrayList<Cell>();
        private final Path mPath = new Path();
        private final Paint mPaintFrame = new Paint();
        private final Paint mPaintFill = new Paint();
        private final Paint mPaintUnfill = new Paint();
        private final Paint mPaintPath = new Paint();

        private float mCellWidth, mCellHeight;

        /**
         * Rises only when a cell is marked for the first time, so it never exceeds mList.size();
         * isFinished compares the two.
         */
        private int mCellMarkedNum;

        /**
         * Last touch point, used as the start of the next curve segment in touchMove.
         */
        private float mX, mY;
        /**
         * Whether the path has a start point for the current stroke; touchDown on a cell or the
         * first move sets it, and a lift clears it.
         */
        private boolean mTouched;

        public Grid(float cellWidth, float cellHeight)
        {
            mCellWidth = cellWidth;
            mCellHeight = cellHeight;
            mCellMarkedNum = 0;

            mTouched = false;

            init();
        }

        private void init()
        {
            mPaintFrame.setAntiAlias(false);
            mPaintFrame.setStrokeWidth(STROKE_WIDTH_FRAME);
            mPaintFrame.setDither(true);
            mPaintFrame.setStyle(Paint.Style.STROKE);
            mPaintFrame.setColor(COLOR_FRAME);

            mPaintFill.setAntiAlias(false);
            mPaintFill.setDither(true);
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(COLOR_FILL);

            mPaintUnfill.setAntiAlias(false);
            mPaintUnfill.setDither(true);
            mPaintUnfill.setStyle(Paint.Style.FILL);
            mPaintUnfill.setColor(COLOR_UNFILL);

            mPaintPath.setAntiAlias(true);
            mPaintPath.setColor(COLOR_PATH);
            mPaintPath.setStyle(Paint.Style.STROKE);
            mPaintPath.setStrokeJoin(Paint.Join.ROUND);
            mPaintPath.setStrokeCap(Paint.Cap.ROUND);
            mPaintPath.setStrokeWidth(STROKE_WIDTH_PATH);
            mPaintPath.setDither(true);
        }

        /**
         * Maps the point to a cell by truncating division. For example, with 120×160 cells, (650,
         * 200) gives col 5 and row 1, the connector, so the result is New; (250, 500) gives row 3,
         * col 2, a gap, so the result is None.
         */
        private MarkedState mark(float x, float y)
        {
            MarkedState result;

            int col = (int) (x / mCellWidth);
            int row = (int) (y / mCellHeight);

            Cell cell = findCell(row, col);
            if (null != cell)
            {
                if (!cell.getMarked())
                {
                    cell.setMarked(true);
                    mCellMarkedNum++;
                    result = MarkedState.New;
                }
                else
                {
                    result = MarkedState.Old;
                }
            }
            else
            {
                result = MarkedState.None;
            }

            return result;
        }

        /**
         * Paints each cell in the marked or unmarked colour, then draws the path on top.
         */
        private void fill(Canvas canvas)
        {
            int len = mList.size();
            Cell cell;

            for (int i = 0; i < len; i++)
            {
                cell = mList.get(i);
                cell.fill(canvas);
            }
            canvas.drawPath(mPath, mPaintPath);    
        }

        /**
         * Outlines each cell with four frame lines, then draws the path again so it stays above
         * the outlines.
         */
        private void draw(Canvas canvas)
        {
            int len = mList.size();
            Cell cell;

            for (int i = 0; i < len; i++)
            {
                cell = mList.get(i);
                cell.draw(canvas);
            }

            canvas.drawPath(mPath, mPaintPath);
        }

        /**
         * Returns null for a gap, or for an index off the grid such as a negative one.
         */
        public Cell findCell(int row, int col)
        {
            int len = mList.size();
            Cell cell;

            for (int i = 0; i < len; i++)
            {
                cell = mList.get(i);
                if (cell.test(row, col))
                {
                    return cell;
                }
            }

            return null;
        }

        /**
         * A duplicate position is logged and returns the existing cell, so each position is listed
         * once and isFinished counts correctly.
         */
        public Cell add(int row, int col)
        {
            Cell cell = findCell(row, col);
            if (null == cell) 
            {
                cell = new Cell(row, col);
                mList.add(cell);
            } 
            else 
            {
                Log.d(TAG, "Cell.add [1] : row=" + row + "col=" + col);
            }

            return cell;
        }

        /**
         * A down on a gap or off the grid returns false and starts no path; the first move then
         * starts the path.
         */
        public boolean touchDown(float x, float y)
        {
            boolean result = false;

            if (!isFinished())
            {
                MarkedState markedstate = mark(x, y);
                if ((MarkedState.New == markedstate) || (MarkedState.Old == markedstate))
                {
                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;

                    mTouched = true;

                    result = true;
                }
            }

            return result;
        }

        /**
         * Marks cells whether or not the stroke began on a cell. It returns false once the grid is
         * finished, so moves after that trigger no redraw.
         */
        public boolean touchMove(float x, float y)
        {
            boolean result = true;

            if (!isFinished())
            {
                mark(x, y);
                if (mTouched)
                {
                    // Curves from the last point, used as the control point, to the midpoint
                    // between it and the new point. This smooths the stroke between move samples;
                    // for example, a last point of (100,100) and a new point of (140,120) end the
                    // segment at (120,110).
                    float
                        cX = (mX + x) / 2,
                        cY = (mY + y) / 2;
                    mPath.quadTo(mX, mY, cX, cY);
                }
                else
                {
                    mPath.moveTo(x, y);
                    mTouched = true;
                }
                mX = x;
                mY = y;

                // Vibrates once, on the move that marks the last cell.
                if (isFinished())
                {
                    mVibrator.vibrate(VIBRATOR_PERIOD_FINISH);
                }
            }
            else
            {
                result = false;
            }

            return result;
        }

        /**
         * A lift only ends the stroke; the marks and the path stay until clearLine.
         */
        public boolean touchUp()
        {
            return clear();
        }

        public boolean clear()
        {
            boolean result = false;
            
            if (mTouched)
            {
                mTouched = false;

                result = true;
            }

            return result;
        }

        /**
         * Unmarks every cell, resets the count and empties the path, so a fresh attempt starts
         * from nothing.
         */
        public boolean clearLine()
        {
            int len = mList.size();
            Cell cell;

            for (int i = 0; i < len; i++)
            {
                cell = mList.get(i);
                {
                    cell.setMarked(false);
                }
            }

            mCellMarkedNum = 0;

            mPath.rewind();

            return true;
        }

        public boolean isFinished()
        {
            return (mList.size() == mCellMarkedNum);
        }

        /**
         * One lane cell at a row and column index, plus whether the stroke has passed over it.
         */
        private class Cell
        {
            private int mRow, mCol;
            private boolean mMarked;

            public Cell(int row, int col)
            {
                mCol = col;
                mRow = row;
                mMarked = false;
            }

            /**
             * The rectangle spans col*width to (col+1)*width and row*height to (row+1)*height;
             * cell (1,5) with 120×160 cells covers x 600–720, y 160–320.
             */
            private void fill(Canvas canvas)
            {
                float
                    x1 = mCellWidth * mCol,
                    y1 = mCellHeight * mRow,
                    x2 = x1 + mCellWidth,
                    y2 = y1 + mCellHeight;
                if (mMarked)
                {
                    canvas.drawRect(x1, y1, x2, y2, mPaintFill);
                }
                else
                {
                    canvas.drawRect(x1, y1, x2, y2, mPaintUnfill);
                }
            }

            private void draw(Canvas canvas)
            {
                float
                    x1 = mCellWidth * mCol,
                    y1 = mCellHeight * mRow,
                    x2 = x1 + mCellWidth,
                    y2 = y1 + mCellHeight;
                canvas.drawLine(x1, y1, x1, y2, mPaintFrame);
                canvas.drawLine(x1, y1, x2, y1, mPaintFrame);
                canvas.drawLine(x1, y2, x2, y2, mPaintFrame);
                canvas.drawLine(x2, y1, x2, y2, mPaintFrame);
            }

            private boolean getMarked()
            {
                return mMarked;
            }

            private void setMarked(boolean marked)
            {
                Log.d(TAG, "Cell.setMarked : mRow=" + mRow + ", mCol=" + mCol);

                mMarked = marked;
            }

            private boolean test(int row, int col)
            {
                return (row == mRow) && (col == mCol);
            }
        }
    }

    /**
     * Full-screen view that builds the lane, draws the grid and turns touch events into Grid
     * calls.
     */
    public class MyView extends View
    {
        private int mWidthPixels;
        private int mHeightPixels;

        public MyView(Context context)
        {
            super(context);
            init();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            Log.d(TAG, "onDraw()");

            draw(canvas);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // After a pass, every touch is consumed unseen; otherwise an event processEvent does
            // not consume goes to the default dispatch.
            if (mTestResult || processEvent(event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * Uses the default display's full pixel size, so the grid spans the whole screen. For
         * example, 720×1440 gives cells of 120×160.
         */
        private void init()
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWidthPixels = dm.widthPixels;
            mHeightPixels = dm.heightPixels;
            float
                cellWidth = mWidthPixels / (float) GRID_COL_NUM,
                cellHeight = mHeightPixels / (float) GRID_ROW_NUM;

            mGrid = new Grid(cellWidth, cellHeight);
            
            int col;

            // Horizontal lanes on the even rows
            for (col = 0; col < Touchpanel_line.GRID_COL_NUM; col++)
            {
                mGrid.add(0, col);
                mGrid.add(2, col);
                mGrid.add(4, col);
                mGrid.add(6, col);
                mGrid.add(8, col);
            }
            // Connectors joining the lanes alternately at the right and left edges
            mGrid.add(1, 5);
            mGrid.add(5, 5);
            mGrid.add(3, 0);
            mGrid.add(7, 0);
        }

        public void draw(Canvas canvas)
        {
            // The white background, cell fills, outlines and path are drawn in that order, so the
            // path ends up on top.
            canvas.drawColor(Color.WHITE);
            mGrid.fill(canvas);

            mGrid.draw(canvas);
        }

        private boolean processEvent(MotionEvent event)
        {
            boolean result = false;

            Log.d(TAG, "processEvent()");

            float
                x = event.getX(),
                y = event.getY();

            switch (event.getAction())
            {                      
                case MotionEvent.ACTION_DOWN:
                    
                    // While not charging, a down shows the dialog again and returns false, leaving
                    // the event to the default dispatch.
                    if (!mChanged)
                    {
                        showDialog();
                        break;
                    }
                    
                    // The finish check also runs after a down, because a down can mark the last
                    // cell.
                    if (mGrid.touchDown(x, y))
                    {
                        invalidate();

                        testFinished();
                    }

                    result = true;

                    break;

                case MotionEvent.ACTION_MOVE:
                    
                    // Moves are ignored while not charging.
                    if (mChanged)
                    {
                        if (mGrid.touchMove(x, y))
                        {
                            invalidate();

                            testFinished();
                        }

                        result = true;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                         
                case MotionEvent.ACTION_CANCEL:
         
                    if (mGrid.touchUp())
                    {
                        invalidate();
                    }
                    // A lift or cancel before a pass counts as one try. Reaching RETRY_TIMES
                    // schedules the fail screen; otherwise a toast shows the tries left and the
                    // grid is cleared for a new stroke.
                    if (!mTestResult)
                    {
                    	++testTime;
                        if (testTime >= RETRY_TIMES)
                        {
                            mHandler.postDelayed(mTask2, 500);
                        }
                        else
                        {
                            Toast.makeText(Touchpanel_line.this, getString(R.string.tp_line_times) + (RETRY_TIMES - testTime), Toast.LENGTH_SHORT).show();
                            mGrid.clearLine();
                        }
                    }

                    result = true;

                    break;
            }

            return result;
        }

        /**
         * Posts the one-second finish when all cells are marked; mTestResult then stops lifts from
         * counting as tries.
         */
        private void testFinished()
        {
            if (mGrid.isFinished())
            {
                Log.d(TAG, "MyView.testFinished");
                mTestResult = true;
                mHandler.postDelayed(mTask, 1000);
            }
        }
    }

/**
 * Replaces the grid with the result layout, shows the ok button disabled and wires the error
 * button to destroy(-1), so this screen can only end the test as a fail; the info text reads Fail.
 */
private void changeView()
{
 setContentView(R.layout.passorfail);
 Button okButton = (Button) findViewById(R.id.ok_button);
 Button errorButton = (Button) findViewById(R.id.error_button);
 okButton.setEnabled(false);
 errorButton.setOnClickListener(listener2);
 TextView tv = (TextView) findViewById(R.id.info);
 if (tv != null)
 	tv.setText(getString(R.string.test_result).toString() + ":" + "Fail"
                    + "\n");

 }

/**
 * Outcome of Grid.mark: None when no lane cell is at the point, Old when the cell was already
 * marked, New when this call marked it.
 */
enum MarkedState
{
    None,
    Old,
    New
}

    /**
     * The listed keys, including Back, Menu and the volume keys, are reported as handled and not
     * passed on, so they cannot leave or disturb the test; every other key goes to the default
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean stopPropagation = true;
        switch (keyCode) {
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
                stopPropagation = super.dispatchKeyEvent(event);
                break;
        }
        return stopPropagation;
    }
}
