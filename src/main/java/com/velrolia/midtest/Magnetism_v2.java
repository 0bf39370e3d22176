/*
 * Runs a compass check in which the user must turn the device through a full circle of heading
 * before the OK button is enabled. Accelerometer, magnetic-field and orientation events all feed
 * one listener. Each event recomputes the azimuth from the latest gravity and field samples and
 * passes it to updateAngleRoute. That method accumulates the unwrapped heading change and tracks
 * its lowest and highest points. MyView is redrawn on every such event, showing a needle turned by
 * the azimuth and, after the warm-up readings, an arc for the span covered so far.
 */
package com.velrolia.midtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Magnetism_v2 extends  TestActivity  {
	private final String TAG = "Magnetism_v2";
	private SensorManager mSensorManager;
	private Sensor mAcc;
	private Sensor mMag;
	private Sensor mOri;
	private boolean mbFinished;
	/**
	 * Radius in pixels of the drawn circle; the needle geometry and the arc bounds are scaled from
	 * it.
	 */
	private final float RADIUS = 200.0f;
	/**
	 * Number of azimuth samples used only to settle the starting heading before accumulation
	 * begins.
	 */
	private final float COUNT_MIN = 10.0f;
	private final float ANGLE_PASS = 10.0f;
	private float[] mGData = new float[3];
	private float[] mMData = new float[3];
	private float[] mOData = new float[3];
	/**
	 * Sized as 4x4 matrices, which getRotationMatrix accepts alongside 3x3 ones.
	 */
	private float[] mR = new float[16];
	private float[] mI = new float[16];
	private float[] mOrientation = new float[3];
	private MyView mMyView;
	/**
	 * Accumulated heading relative to mInitAngle in degrees; unlike the raw azimuth it can go
	 * beyond ±180.
	 */
	private float mAngle;
	private float mInitAngle;
	private float mStartAngle;
	private float mStopAngle;
	private TextView mTvInfo;
	private TextView mAngleText;

	private long mCount = 0;
	private float mPreAngle;

	
	private TextView acc_x = null;
	private TextView acc_y = null;
	private TextView acc_z = null;
	private long   timestamp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.magnetism_v2);
		
		initButtons();

	    ViewGroup mViewContainer = (ViewGroup) findViewById(R.id.viewContainer);
	    mMyView = new MyView(this);
	    // Passing -1 for both width and height makes the view fill the container.
	    mViewContainer.addView(mMyView, -1, -1);
	    
	    mTvInfo = (TextView) findViewById(R.id.info);
	    mAngleText = (TextView) findViewById(R.id.angle);
	    mTvInfo.setTextColor(Color.RED);
	    mTvInfo.setText(R.string.magnetic_info_hint);
	    mBtnOk.setEnabled(false);
	    
		acc_x = (TextView)findViewById(R.id.acce_x);
		acc_y = (TextView)findViewById(R.id.acce_y);
		acc_z = (TextView)findViewById(R.id.acce_z);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mbFinished = false;
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		mAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mOri = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// Registration results are only logged, so an absent sensor does not stop the test.
		boolean bAccSupported = mSensorManager.registerListener(mListener, mAcc, SensorManager.SENSOR_DELAY_GAME);
		boolean bMagSupported = mSensorManager.registerListener(mListener, mMag, SensorManager.SENSOR_DELAY_GAME);
		boolean bOriSupported = mSensorManager.registerListener(mListener, mOri, SensorManager.SENSOR_DELAY_GAME);
		
		Log.d(TAG, "AccSupport: " + bAccSupported + "\tMagSupport: " + bMagSupported
				+ "\tOriSupport: " + bOriSupported);
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		mSensorManager.unregisterListener(mListener);
		super.onPause();
	}

    public class MyView extends View {
    	private boolean mAnimate;
    	private long    mNextTime;
    	private Paint mPaintCircle;
    	private Paint mPaintArc;
    	private Paint mPaint1;
    	private Paint mPaint2;
    	private Path  mPath1;
    	private Path  mPath2;
    	
    	public MyView(Context context) {
    		super(context);

    		mPaintCircle = new Paint();
    		mPaintCircle.setAntiAlias(true);
    		mPaintCircle.setColor(Color.WHITE);
    		mPaintCircle.setStyle(Paint.Style.STROKE);
    		mPaintCircle.setStrokeWidth(5);

    		mPaintArc = new Paint();
    		mPaintArc.setAntiAlias(true);
    		mPaintArc.setColor(Color.BLUE);
    		mPaintArc.setStyle(Paint.Style.STROKE);
    		mPaintArc.setStrokeWidth(14);
    		
    		mPaint1 = new Paint();
    		mPaint1.setAntiAlias(true);
    		mPaint1.setColor(Color.WHITE);
    		mPaint1.setStyle(Paint.Style.FILL);

    		mPaint2 = new Paint();
    		mPaint2.setAntiAlias(true);
    		mPaint2.setColor(Color.GRAY);
    		mPaint2.setStyle(Paint.Style.FILL);

    		mPath1 = new Path();
    		// The two triangles share the tip at (0, -120) and the inner point at (0, 80), with
    		// side points at x = -40 and x = 40. Together they form a two-tone needle pointing up
    		// before rotation.
    		mPath1.moveTo(0, -RADIUS*0.6f);
    		mPath1.lineTo(-40, RADIUS*0.5f);
    		mPath1.lineTo(0, RADIUS*0.4f);
    		mPath1.close();

    		mPath2 = new Path();
    		mPath2.moveTo(0, -RADIUS*0.6f);
    		mPath2.lineTo(40, RADIUS*0.5f);
    		mPath2.lineTo(0, RADIUS*0.4f);
    		mPath2.close();
    	}
        
        @Override
        protected void onDraw(Canvas canvas) {
	 		canvas.drawColor(Color.BLACK);

	 		final int w = getWidth();
	 		final int h = getHeight();
	 		final int cx = w/2;
	 		final int cy = h/2;
 			// Moves the origin to the view centre, so the circle, arc and needle all use
 			// centre-relative coordinates.
 			canvas.translate(cx, cy);
	 		
			canvas.drawCircle(0, 0, (float)RADIUS, mPaintCircle);
			
			if (mCount >= COUNT_MIN) {
				final float w1 = 9f;
				// The bounds are 9 pixels outside the circle radius, so the 14-pixel arc rings the
				// white outline.
				RectF rtArc = new RectF(-RADIUS-w1, -RADIUS-w1, RADIUS+w1, RADIUS+w1);
				// Canvas angles are measured from the positive x axis, and the +90 offset ties
				// heading values to the top of the circle. For example, mInitAngle 0 with a span
				// of -20 to 70 gives a start of -70 and a sweep of -90.
				canvas.drawArc(rtArc, -(mInitAngle+mStartAngle+90), -(mStopAngle-mStartAngle),
						false, mPaintArc);
			}

			if (mOrientation != null) {
				// Turns the needle against the azimuth, so it keeps pointing toward the same
				// heading as the device rotates.
				canvas.rotate(-mOrientation[0]);
			}
			
    		canvas.drawPath(mPath1, mPaint1);
    		canvas.drawPath(mPath2, mPaint2);
    		
        }
        
        @Override
        protected void onAttachedToWindow() {
            mAnimate = true;
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            mAnimate = false;
            super.onDetachedFromWindow();
        }
    }

    private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
    	@Override
    	public void onSensorChanged(SensorEvent event) {
    		int type = event.sensor.getType();
    		if (type == Sensor.TYPE_ACCELEROMETER) {
    			mGData = event.values.clone();
    		} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
    			mMData = event.values.clone();
    			
    			// Event timestamps are in nanoseconds, so 400000000 limits these text updates to
    			// about one every 0.4 s.
    			if(event.timestamp - timestamp > 400000000){			
    				acc_x.setText(getString(R.string.acce_X)
    						.toString()+ event.values[0]);
    				acc_y.setText(getString(R.string.acce_Y)
    						.toString()+ event.values[1]);
    				acc_z.setText(getString(R.string.acce_Z)
    						.toString()+ event.values[2]);
    				timestamp = event.timestamp;
    			}
    		} else if (type == Sensor.TYPE_ORIENTATION) {
    			mOData = event.values.clone();
    			mAngleText.setText(" " + (int)mOData[0]);
    		} else {
    			return;
    		}

    		// Uses the most recently stored gravity and field arrays, so an orientation event also
    		// triggers a recomputation from the older samples.
    		SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
    		SensorManager.getOrientation(mR, mOrientation);
    		SensorManager.getInclination(mI);
    		
 			// 57.29578 is 180/π, converting the radian outputs of getOrientation into degrees; the
 			// third value also has its sign flipped.
 			mOrientation[0] = mOrientation[0] * 57.29578f;
 			mOrientation[1] = mOrientation[1] * 57.29578f;
 			mOrientation[2] = -mOrientation[2] * 57.29578f;
 			
 			if (mMyView != null) {
    			updateAngleRoute(mOrientation[0]);
	 			mMyView.invalidate();
 			}
    	}
    };

	/**
	 * The first COUNT_MIN calls only reset the state, so the baseline heading is the tenth sample.
	 * After that, each call adds the unwrapped change since the previous sample. Once the maximum
	 * minus the minimum of the accumulated angle reaches 360, the test is marked finished and
	 * later calls return immediately.
	 */
	private void updateAngleRoute(float angle) {
		if (mbFinished) {			
			return;
		}
		
		if (mCount >= COUNT_MIN) {
			// unwrap the heading change across the +/-180 degree boundary
			float angleDiff;
			// Going from 170 to -175 gives a raw difference of 345, so the angle < 0 branch yields
			// 360 - 175 - 170 = 15. Going from -170 to 175 gives 175 + 170 - 360 = -15.
			if (Math.abs(angle-mPreAngle) < 180) {
				angleDiff = angle-mPreAngle;
			} else {
				if (angle > 0) {
					angleDiff = angle-mPreAngle-360f;
				} else {
					angleDiff = 360f+angle-mPreAngle;
				}
			}
			
			mAngle += angleDiff;

			// The minimum starts at 0 and only falls, while the maximum starts at 0 and only
			// rises. Their gap is therefore the widest sweep covered in either direction, and
			// turning back and forth over ground already covered does not add to it.
			if (mAngle < mStartAngle) {
				mStartAngle = mAngle;
				Log.d(TAG, "updateAngleRoute : [1] mStartAngle=" + mStartAngle);
			} else if (mAngle > mStopAngle) {
				mStopAngle = mAngle;
				Log.d(TAG, "updateAngleRoute : [1] mStopAngle=" + mStopAngle);
			}
			
			if (mStopAngle-mStartAngle >= 360f) {
				mbFinished = true;
				mBtnOk.setEnabled(true);
				mTvInfo.setTextColor(Color.GREEN);
				mTvInfo.setText(R.string.magnetic_info_finish);
			}
			
			if (!mBtnOk.isEnabled()) {
				if (Math.abs(angle-mInitAngle) > ANGLE_PASS) {
				}
			}
		} else {
			// During warm-up the baseline follows the latest reading, and the span and accumulated
			// angle stay at zero.
			mInitAngle = angle;
			mStopAngle = 0;
			mStartAngle = 0;
			mAngle = 0;		
		}
		
		// Runs in both branches, so mPreAngle always holds the sample just processed for the next
		// difference.
		++mCount;
		mPreAngle = angle;
	}
}
