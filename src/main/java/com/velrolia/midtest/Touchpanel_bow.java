/*
 * Runs a full-screen trace test in which the user drags a finger along seven segments that join
 * eight fixed screen points in a snake from top to bottom. Moves go only to the first unfinished
 * segment, which counts as done once accepted touches have reached the zones around both of its
 * ends. Finishing all seven sets mTestResult and ends the activity with result 1 after 1 s. A move
 * the current segment does not accept, or the 60 s timer, ends it with -1 unless mTestResult is
 * already true. Status bar expansion and the listed hardware keys are blocked meanwhile.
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

public class Touchpanel_bow extends Activity {

	private StatusBarManager mStatusBarManager;

	/**
	 * Segment i runs from mPoint[i] to mPoint[i + 1], so the seven segments alternate between
	 * horizontal and vertical.
	 */
	private DiagonalLine mLine[] = new DiagonalLine[7];
	/**
	 * Pixel coordinates used as given, not scaled to the display; consecutive points go 200,200
	 * then 900,200 then 900,600 then 200,600, and so on down to 200,1500.
	 */
	private float[][] mPoint = { 
		{ 200.0f, 200.0f }, { 900.0f, 200.0f },
		{ 900.0f, 600.0f }, { 200.0f, 600.0f },
		{ 200.0f, 1100.0f }, { 900.0f, 1100.0f },
		{900.0f,1500.0f},{200.0f,1500.0f}
		};

	private boolean mTouched;
	/**
	 * Last accepted touch point, shared by all segments, so each new trail continues from where
	 * the previous one stopped; the pair 0,0 means no point yet.
	 */
	private float mX;
	private float mY;
	/**
	 * Set only once every segment is finished; read by mTask when it fires, and by the view to
	 * ignore further touches.
	 */
	private boolean mTestResult = false;

	private Vibrator mVibrator;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(new MyView(this));

		// Stops the notification shade from being pulled down during the test; onDestroy restores
		// it.
		mStatusBarManager = (StatusBarManager) getSystemService("statusbar");
		if (mStatusBarManager == null) {
			Log.d("Touchpanel_bow", "tp_tester mStatusBarManager == null");
		} else {
			mStatusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
		}

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Deadline: if the test is not complete after 60 s, mTask ends it with -1.
		mHandler.postDelayed(mTask, 60000L);
	}

	@Override
	public void onDestroy() {
		if (mStatusBarManager == null) {
			Log.d("Touchpanel_bow", "tp_tester mStatusBarManager == null");
		}else {
			mStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
		}

		// Removes every pending mTask, including those posted on rejected moves, so none of them
		// fire after the activity is gone.
		mHandler.removeCallbacks(mTask);
		super.onDestroy();
	}

	public void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	private Runnable mTask = new Runnable() {
		public void run() {
			// The verdict is read when the task runs, so a run scheduled by a rejected move still
			// passes if all segments finished in the meantime.
			if(mTestResult){
				Log.d("Touchpanel_bow", "mTestResult1");
				destroy(1);
			}else{
				Log.d("Touchpanel_bow", "-1");
				destroy(-1);
			}
		}
	};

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
			Log.d("Touchpanel_bow", "onDraw()");
			draw(canvas);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (mTestResult || processEvent(event)) {
				return true;
			}

			return super.dispatchTouchEvent(event);
		}

		private void init() {
			DisplayMetrics mDemici = new DisplayMetrics();
			Touchpanel_bow.this.getWindowManager().getDefaultDisplay()
					.getMetrics(mDemici);

			mWidthPixels = mDemici.widthPixels;
			mHeightPixels = mDemici.heightPixels;
			float w = (float) mWidthPixels / 9;
			float h = (float) mHeightPixels / 13;
			// Half-width of each segment's touch zones: 57 px on a 720-pixel-wide display,
			// otherwise 80 px.
			float r = (mWidthPixels == 720) ? 57.0f : 80.0f;

			for (int i = 0; i < 7; i++) {
				mLine[i] = new DiagonalLine(mPoint[i][0], mPoint[i][1],
						mPoint[i + 1][0], mPoint[i + 1][1], r);
			}
		}

		public void draw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);

			for (int i = 0; i < 7; i++) {
				mLine[i].fill(canvas);
				mLine[i].drawFrame(canvas);
				mLine[i].drawPath(canvas);
			}
		}

		private boolean processEvent(MotionEvent event) {
			Log.d("Touchpanel_bow", "processEvent():" + event.getAction());
			float x = event.getX();
			float y = event.getY();
			// Index of the first unfinished segment; only that segment sees this move.
			int num = getNum();
			Log.d("Touchpanel_bow", "num():"+num);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return true;

			case MotionEvent.ACTION_MOVE:
				
					if(mLine[num].touchMove(x, y)){
						invalidate();
						testFinished();
						return true;
					}
					mTestResult = false;
					// A rejected move schedules mTask in 1 s, which ends the test with -1 unless
					// all segments have finished by then; repeated rejections queue several runs.
					mHandler.postDelayed(mTask, 1000L);

				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				boolean touchUP = false;
				// Each segment gets touchUp in its own statement, so all are cleared even after
				// one returns true; a redraw follows if any of them did.
				touchUP |= mLine[0].touchUp();
				touchUP |= mLine[1].touchUp();
				touchUP |= mLine[2].touchUp();
				touchUP |= mLine[3].touchUp();
				touchUP |= mLine[4].touchUp();
				touchUP |= mLine[5].touchUp();
				touchUP |= mLine[6].touchUp();
				if (touchUP) {
					invalidate();
				}

				return true;
			}

			return false;
		}

		private int getNum() {
			for (int i = 0; i < 7; i++) {
				if (!mLine[i].isFinished()) {
					return i;
				}
			}
			// When all segments are finished, 6 keeps the index in bounds.
			return 6;
		}

		private void testFinished() {
			if (mLine[0].isFinished() && mLine[1].isFinished()
					&& mLine[2].isFinished() && mLine[3].isFinished() 
					&& mLine[4].isFinished() && mLine[5].isFinished()
					&& mLine[6].isFinished()) {
				Log.d("Touchpanel_bow", "MyView.testFinished");
				mTestResult = true;
				mHandler.postDelayed(mTask, 1000L);
			}
		}
	}

	/**
	 * One segment of the trace: its two end points, the zone half-width mR, the finger trail drawn
	 * so far, and whether each end zone has been reached.
	 */
	public class DiagonalLine {

		private float mX1;
		private float mY1;
		private float mX2;
		private float mY2;
		private float mR;
		private boolean mLineResult = false;

		private final Path mPath = new Path();
		private Paint mPaintFrame = new Paint();
		private Paint mPaintFill = new Paint();
		private final Paint mPaintPath = new Paint();

		private float mPointTestYTolerant;
		private boolean mPoint1Marked;
		private boolean mPoint2Marked;

		public DiagonalLine(float x1, float y1, float x2, float y2, float r) {
			this.mX1 = x1;
			this.mY1 = y1;
			this.mX2 = x2;
			this.mY2 = y2;
			this.mR = r;

			mPointTestYTolerant = 70.0f;
			mPoint1Marked = false;
			mPoint2Marked = false;

			init();
		}

		private void init() {
			mPath.moveTo(mX1, mY1);

			this.mPaintFrame.setAntiAlias(true);
			this.mPaintFrame.setStrokeWidth(2.0f);
			this.mPaintFrame.setDither(true);
			this.mPaintFrame.setStyle(Paint.Style.STROKE);
			this.mPaintFrame.setColor(Color.BLACK);

			this.mPaintFill.setAntiAlias(false);
			this.mPaintFill.setStrokeWidth(1.0f);
			this.mPaintFill.setDither(true);
			this.mPaintFill.setStyle(Paint.Style.STROKE);
			this.mPaintFill.setColor(Color.BLUE);

			this.mPaintPath.setAntiAlias(true);
			this.mPaintPath.setColor(Color.GREEN);
			this.mPaintPath.setStyle(Paint.Style.STROKE);
			this.mPaintPath.setStrokeJoin(Paint.Join.ROUND);
			this.mPaintPath.setStrokeCap(Paint.Cap.ROUND);
			this.mPaintPath.setStrokeWidth(10.0f);
			this.mPaintPath.setDither(true);
		}

		/**
		 * Paints the completed band. For a horizontal segment with mR 80, that is 159 parallel
		 * lines at y offsets -79 to 79; other segments are shifted in x instead.
		 */
		public void fill(Canvas canvas) {
			if (!isFinished()) {
				return;
			}

			if (mY1 == mY2) {
				for (float y = -mR + 1; y < mR; y++) {
					canvas.drawLine(mX1, mY1 + y, mX2, mY2 + y, mPaintFill);
				}
			} else {
				for (float x = -mR + 1; x < mR; x++) {
					canvas.drawLine(mX1 + x, mY1, mX2 + x, mY2, mPaintFill);
				}
			}
		}

		private void drawCross(Canvas canvas, float x, float y) {
			canvas.drawLine(x - 15, y - 15, x + 15, y + 15, mPaintFrame);
			canvas.drawLine(x + 15, y - 15, x - 15, y + 15, mPaintFrame);
		}

		public void drawFrame(Canvas canvas) {
			canvas.drawLine(mX1, mY1, mX2, mY2, mPaintFrame);
			drawCross(canvas, mX1, mY1);
			drawCross(canvas, mX2, mY2);
		}

		public void drawPath(Canvas canvas) {
			canvas.drawPath(mPath, mPaintPath);
		}

		/**
		 * Accepts points in the segment's bounding box grown by mR on every side; for example,
		 * segment 0 with mR 80 accepts x from 120 to 980 and y from 120 to 280.
		 */
		public boolean testInRange(float x, float y) {

			float x1 = Math.min(mX1, mX2);
			float x2 = Math.max(mX1, mX2);
			float y1 = Math.min(mY1, mY2);
			float y2 = Math.max(mY1, mY2);

			if (((y1 - mR <= y)&&(y <= y2 + mR))
					&& ((x1 - mR <= x)&&(x <= x2 + mR))) {
				Log.e("Touchpanel_bow","testInRange");
				return true;
			}
			return false;
		}

		private boolean testInPoint1(float x, float y) {

			float t_tolerant = mPointTestYTolerant + 15.0f;

			if (((mY1 - mR <= y)&&(y <= mY1 + mR)) && ((mX1 - mR <= x)&&(x <= mX1 + mR))) {
				return true;
			}
			return false;
		}

		private boolean testInPoint2(float x, float y) {

			float t_tolerant = mPointTestYTolerant + 15.0f;

			if (((mY2 - mR <= y)&&(y <= mY2 + mR)) && ((mX2 - mR <= x)&&(x <= mX2 + mR))) {
				return true;
			}
			return false;
		}

		public void testMarked(float x, float y) {


			// The else-if marks at most one end per call; each new mark moves the shared last
			// point and vibrates for 100 ms.
			if (!mPoint1Marked && testInPoint1(x, y)) {
				Log.e("Touchpanel_bow","DiagonalLine.testMarked : mPoint1Marked");
				mX = x;
				mY = y;
				mPoint1Marked = true;
				mVibrator.vibrate(100L);
			} else if (!mPoint2Marked && testInPoint2(x, y)) {
				Log.e("Touchpanel_bow","DiagonalLine.testMarked : mPoint2Marked");
				mX = x;
				mY = y;
				mPoint2Marked = true;
				mVibrator.vibrate(100L);
			}
		}

		public boolean touchMove(float x, float y) {

			Log.d("Touchpanel_bow", "touchMove");
			if (isFinished()) {
				return false;
			}
			
			Log.d("Touchpanel_bow", "after isFinished");
			
			if (testInRange(x, y)) {
				Log.d("Touchpanel_bow", "DiagonalLine.touchMove : x=" + x+""+y);
				float x1 = (float)x;
				float y1 = (float)y;
				// The first accepted move of the whole test has no previous point, so the trail
				// restarts here.
				if (mX == 0 && mY == 0) {
					mPath.moveTo(x, y);
					mX = x;
					mY = y;
				}

				Log.d("Touchpanel_bow", "DiagonalLine.quadTo" + " " + " mX:"+mX+""+mY+""+x1+""+y1);
				mPath.quadTo(mX, mY, x1, y1);
				mX = x;
				mY = y;
				testMarked(x, y);

				// Completion is checked after marking, so the move that reaches the second end
				// finishes the segment, starts a new subpath and vibrates for 400 ms.
				if (isFinished()) {
					mLineResult = true;
					mPath.moveTo(x, y);
					mVibrator.vibrate(400L);
				}
				return true;
			}
			// Out of range, the result of clear is returned, so the move is rejected unless clear
			// acted.
			return clear();
		}

		public boolean touchUp() {
			return clear();
		}

		public boolean clear() {
			// Acts only while mTouched is set: it rewinds the trail, drops the end marks unless
			// the segment is finished, resets the flag, and returns true so the caller redraws.
			if (mTouched) {
				Log.d("Touchpanel_bow", "DiagonalLine.clear");
				mPath.rewind();
				if (!isFinished()) {
					mPoint1Marked = false;
					mPoint2Marked = false;
				}
				mTouched = false;
				return true;
			}

			return false;
		}

		public boolean isFinished() {
			// Both end zones must have been reached, in either order.
			if (this.mPoint1Marked && this.mPoint2Marked) {
				return true;
			}
			return false;
		}
	}

	// Swallow hardware keys while the test is running
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();

		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
			// Returning true consumes both presses and releases of these keys; all other keys get
			// the normal handling.
			return true;
		default:
			break;
		}

		return super.dispatchKeyEvent(event);
	}
}
