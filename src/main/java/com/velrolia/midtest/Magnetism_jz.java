/*
 * Checks compass calibration: the adjust button starts calibration through a system property,
 * mStartTask polls a result file, and only a pass sets checked, which lets sensor events through.
 * Each accepted event turns accelerometer and magnetometer readings into an azimuth in degrees.
 * updateAngleRoute folds that azimuth into a running signed rotation while MyView draws the swept
 * arc and a needle. When the lowest and highest running totals are 360 degrees apart, OK is
 * enabled and the device vibrates. Listeners are registered in onResume, dropped on pause or when
 * calibration starts, and restored by mStartTask only while mResumed is true.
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
import android.os.Handler;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Magnetism_jz extends TestActivity
{
    // debug
    private final String TAG = "Magnetism_v2";

    // 考虑屏幕尺寸，该半径值可能要调整
    private final float RADIUS = 200.0f;

    // 开始累积角度前需要的采样次数
    private final float COUNT_MIN = 10.0f;
    private final float ANGLE_PASS = 10.0f;
    private Button adjust_button;
    // 只提供角度显示，其他原始数据不作显示
    private float[] mGData = new float[3];
    /**
     * Latest magnetometer vector; with mGData it feeds getRotationMatrix on every accepted event.
     */
    private float[] mMData = new float[3];
    /**
     * Orientation-sensor values, used only for the numeric heading text.
     */
    private float[] mOData = new float[3];

    // 旋转矩阵与三轴角度
    private float[] mR = new float[16];
    /**
     * Inclination matrix that getRotationMatrix fills alongside mR; 16 entries is the 4x4 form.
     */
    private float[] mI = new float[16];
    /**
     * Azimuth, pitch and roll, converted to degrees per event; only index 0 drives the route and
     * the needle.
     */
    private float[] mOrientation = new float[3];

    // 角度添加计数
    private long mCount = 0;

    // 改进式应用算法：角度累积增长
    private float mPreAngle;
    /**
     * Azimuth at the last warm-up sample; onDraw anchors the arc to it.
     */
    private float mInitAngle;
    /**
     * Running signed sum of per-sample heading changes, so it can go past 360 or below 0.
     */
    private float mAngle;
    /**
     * Lowest and highest values mAngle has reached; their gap is the range swept so far.
     */
    private float mStartAngle;
    private float mStopAngle;

    /**
     * Once true, updateAngleRoute ignores samples, which freezes the arc.
     */
    private boolean mbFinished;
    private SensorManager mSensorManager;
    private Sensor mAcc;
    private Sensor mMag;
    private Sensor mOri;

    private TextView mTvInfo;
    private TextView mAngleText;
    private MyView mMyView;
    Vibrator mVibrator;
    /**
     * True once the result file gave an outcome; this ends polling, and mStartTask clears it
     * afterwards.
     */
    private boolean testover = false;
    private Handler mHandler = new Handler();
    private int mPollCount = 0;
    /**
     * Tells mStartTask whether it may re-register listeners or must leave that to onResume.
     */
    private boolean mResumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.magnetism_jz);

        // initial button
        initButtons();

        // initial views
        ViewGroup viewContainer = (ViewGroup)findViewById(R.id.viewContainer);
        mMyView = new MyView(this);
        // -1 is MATCH_PARENT, so the drawing view fills the container.
        viewContainer.addView(mMyView, -1, -1);

        mTvInfo = (TextView)findViewById(R.id.info);
        mAngleText = (TextView)findViewById(R.id.angle);
        mTvInfo.setTextColor(Color.RED);
        mTvInfo.setText(R.string.magnetic_info_hint);

        // OK button should be disabled now! if passed, will be enabled later
        mBtnOk.setEnabled(false);
        adjust_button = (Button)this.findViewById(R.id.adjust);
        adjust_button.setOnClickListener(listener3);
        // get sensor
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Adjust is usable from the start, because calibration must pass before any sample counts.
        adjust_button.setEnabled(true);
        mbFinished = false;
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Reads only the first line of the result file. "pass" is tested first, so a line holding both
     * "pass" and "fail" counts as a pass; only that case sets checked. "error" ends polling
     * without a toast. Any other text leaves testover false, so mStartTask polls again. A missing
     * file makes FileReader throw; the outer catch logs it, and that also means another poll.
     */
    private void testStart()
    {
        Log.d("devlog", "run!!!!!!!!!");
        BufferedReader bufr = null;
        try {
            bufr = new BufferedReader(new FileReader("/data/sensors"), 256);
            String tpversion;

            try {
                if ((tpversion = bufr.readLine()) != null) {
                    if (tpversion.contains("pass")) {
                        testover = true;
                        checked = true;
                        Toast.makeText(this, getString(R.string.adjust_ok),Toast.LENGTH_SHORT).show();
                    } else if (tpversion.contains("fail")) {
                        testover = true;
                        Toast.makeText(this, getString(R.string.adjust_fail),Toast.LENGTH_SHORT).show();
                    } else if (tpversion.contains("error")) {
                        testover = true;
                    }
                }
            } catch (Exception e) {
                    e.printStackTrace();
            } finally {
                try {
                    bufr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Polls the result file up to 20 times, 200 ms apart (about 4 s), stopping early once a result
     * is read. Each poll reposts this task to mHandler, so no thread sleeps between polls.
     */
    private Runnable mStartTask = new Runnable() {

        public void run() {
            if (!testover && mPollCount < 20) {
                Log.d("devlog", "mstartTask");
                testStart();
                mPollCount++;
                mHandler.postDelayed(this, 200);
                return;
            }
            // Reset so the next adjust press gets a fresh set of 20 polls.
            mPollCount = 0;

            // register listener
            if (mResumed) {
                mSensorManager.registerListener(mListener, mAcc,
                        SensorManager.SENSOR_DELAY_FASTEST);
                mSensorManager.registerListener(mListener, mMag,
                        SensorManager.SENSOR_DELAY_FASTEST);
                mSensorManager.registerListener(mListener, mOri,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }

            // Runs after an outcome or after the last poll; deleting the file keeps a later press
            // from reading a stale result.
            testover = false;
            File file = new File("/data/sensors");
            if (file.exists()) {
                file.delete();
            }

        }
    };
    private void delay(int delayTime) {
        try {
            Thread.sleep(delayTime);
        } catch (Exception e) {
        }
    }

    // 考虑实际过程，不一定每一步都比前一步大（抖动，传感器/人为的误差等），所以作了简单修改：
    // 实时累积起始时刻与结束时刻的角度差，进入界面的当前角度为起始角度，当累积角度范围达到360时判定完成
    private void updateAngleRoute(float angle)
    {
        // Once the sweep has passed, no more samples change the route.
        if(mbFinished)
            return;
        // Warm-up: while mCount is below 10, each sample overwrites mInitAngle and mPreAngle and
        // zeroes the totals. Accumulation therefore starts from the tenth reading.
        if(mCount < COUNT_MIN)
        {
            mInitAngle = angle;
            mCount ++;
            mStartAngle = 0;
            mStopAngle = 0;
            mAngle = 0;
            mPreAngle = angle;
            return;
        }

        // Wrap handling across ±180: from 170 to -170 the jump is 340, and since angle is negative
        // diff = -170+360-170 = 20. From -170 to 170, diff = 170+170-360 = -20.
        float diff = 0;
        if(Math.abs(angle - mPreAngle) < 180)
            diff = angle - mPreAngle;
        else
        {
            if(angle > 0)
                diff = angle - mPreAngle - 360;
            else
                diff = angle + 360 - mPreAngle;
        }
        mAngle += diff;
        // Only one bound can move per sample, because mAngle changes by one step at a time.
        if(mAngle < mStartAngle)
        {
            mStartAngle = mAngle;
            Log.d(TAG, "updateAngleRoute : [1] mStartAngle=" + mStartAngle);
        }
        else if(mAngle > mStopAngle)
        {
            mStopAngle = mAngle;
            Log.d(TAG, "updateAngleRoute : [1] mStopAngle=" + mStopAngle);
        }

        // Example: mStartAngle -100 and mStopAngle 260 give 360, so the test passes whichever
        // direction the device turned.
        if((mStopAngle - mStartAngle) >= 360)
        {
            if(checked) {
                mBtnOk.setEnabled(true);
                mbFinished = true;
            }
            adjust_button.setEnabled(true); // 打开矫正按钮

            mTvInfo.setTextColor(Color.GREEN);
            mTvInfo.setText(R.string.magnetic_info_finish);
            mVibrator.vibrate(700);
        }

        // 偏离初始角度超过ANGLE_PASS度时不作处理
        if(!mBtnOk.isEnabled())
        {
            if(Math.abs(angle - mInitAngle) > ANGLE_PASS )
            {
            }
        }

        // mCount keeps rising after warm-up; onDraw uses it to decide whether the arc is shown.
        mCount ++;
        mPreAngle = angle;
    }

    private final SensorEventListener mListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent event)
        {
            // Events are dropped until testStart has read a pass.
            if (!checked) {
                return;
            }
            int sensorType = event.sensor.getType();
            switch (sensorType)
            {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copies are stored so later events can't change the saved readings.
                    mGData = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMData = event.values.clone();
                    break;
                case Sensor.TYPE_ORIENTATION:
                    mOData = event.values.clone();
                    // The displayed number comes from the orientation sensor, while the route uses
                    // the azimuth computed below.
                    mAngleText.setText(" " + (int)mOData[0]);
                    break;
                default:
                    // Other sensor types return before the matrices are recomputed.
                    return;
            }

            // check angles
            SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
            SensorManager.getOrientation(mR, mOrientation);
            SensorManager.getInclination(mI);

            // convert to degree
            mOrientation[0] *= 57.2957795f;
            mOrientation[1] *= 57.2957795f;
            // Roll is sign-flipped; only azimuth is used further on.
            mOrientation[2] *= -57.2957795f;

            // update ui
            if(mMyView != null)
            {
                // Route updates happen only when the view exists, so the arc and the totals stay
                // in step.
                updateAngleRoute(mOrientation[0]);
                mMyView.invalidate();
            }
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    boolean checked=false;
    /**
     * Stops sampling during calibration, then sets the property to "1" and back to "0" to trigger
     * calibration. If no outcome is pending, it cancels any queued poll and starts a new round
     * after 500 ms, so only one polling chain runs.
     */
    private View.OnClickListener listener3 = new View.OnClickListener() {
        public void onClick(View v) {

            unregsiterM();
            SystemProperties.set("sys.debug.msensor_test", "1");
            SystemProperties.set("sys.debug.msensor_test", "0");
            if(!testover) {
                mHandler.removeCallbacks(mStartTask);
                mPollCount = 0;
                mHandler.postDelayed(mStartTask, 500);
            }

        }
    };

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");

        super.onResume();
        mResumed = true;

        // Default sensors are looked up on each resume, and the log shows whether each
        // registration succeeded.
        mAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mOri = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        boolean bAccSupported = mSensorManager.registerListener(mListener, mAcc,
                SensorManager.SENSOR_DELAY_FASTEST);
        boolean bMagSupported = mSensorManager.registerListener(mListener, mMag,
                SensorManager.SENSOR_DELAY_FASTEST);
        boolean bOriSupported = mSensorManager.registerListener(mListener, mOri ,
                SensorManager.SENSOR_DELAY_FASTEST);

        Log.d(TAG, "AccSupport: " + bAccSupported + "\tMagSupport: " + bMagSupported +
                "\tOriSupport: " + bOriSupported);
    }
    private void unregsiterM() {
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mListener);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        // Cleared first, so a poll that finishes while paused won't re-register the listeners.
        mResumed = false;

        if(mSensorManager != null)
            mSensorManager.unregisterListener(mListener);
        // Stops a finish vibration that is still running when the screen leaves.
        mVibrator.cancel();
        super.onPause();
    }

    /**
     * Draws a fixed reference circle, an outer arc for the swept range and a two-tone needle that
     * counter-rotates with the azimuth, reading shared activity state on each invalidate.
     */
    public class MyView extends View
    {
        private Paint   mPaintCircle = new Paint();
        private Paint   mPaintArc = new Paint();
        private Paint   mPaint1 = new Paint();
        private Paint   mPaint2 = new Paint();
        private Path    mPath1 = new Path();
        private Path    mPath2 = new Path();
        private boolean mAnimate;

        public MyView(Context context)
        {
            super(context);

            // iniit paint circle
            mPaintCircle.setAntiAlias(true);
            mPaintCircle.setColor(Color.WHITE);
            mPaintCircle.setStyle(Paint.Style.STROKE);
            mPaintCircle.setStrokeWidth(5.0f);

            // init paint arc
            mPaintArc.setAntiAlias(true);
            mPaintArc.setColor(Color.BLUE);
            mPaintArc.setStyle(Paint.Style.STROKE);
            mPaintArc.setStrokeWidth(14.0f);

            // init paint triangles
            mPaint1.setAntiAlias(true);
            mPaint1.setColor(Color.WHITE);
            mPaint1.setStyle(Paint.Style.FILL);
            mPaint2.setAntiAlias(true);
            mPaint2.setColor(Color.GRAY);
            mPaint2.setStyle(Paint.Style.FILL);

            // Each half-needle is a triangle with its tip at (0,-120), its outer base at (∓40,100)
            // and a notch at (0,80) for RADIUS 200; the two halves mirror each other in white and
            // gray.
            mPath1.moveTo(0, -120.0f);
            mPath1.lineTo(-RADIUS * 0.2f, RADIUS * 0.5f);
            mPath1.lineTo(0, RADIUS * 0.4f);
            mPath1.close();

            mPath2.moveTo(0, -120.0f);
            mPath2.lineTo(RADIUS * 0.2f, RADIUS * 0.5f);
            mPath2.lineTo(0, RADIUS * 0.4f);
            mPath2.close();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawColor(Color.BLACK);

            // graph size
            int w = getWidth();
            int h = getHeight();
            // The origin moves to the view centre, so all shapes are drawn around (0,0).
            int cx = w / 2;
            int cy = h / 2;

            // move center to graph center
            canvas.translate(cx, cy);

            // draw circle at graph center
            canvas.drawCircle(0, 0, RADIUS, mPaintCircle);

            // draw route
            if(mCount >= COUNT_MIN)
            {
                // 考虑外部圆的绘制尺寸，其实跟内部圆相比尺寸要变大一些
                float size = 9;
                // The 9-pixel margin puts the arc just outside the circle: for RADIUS 200 the rect
                // spans -209 to 209.
                RectF rt = new RectF(-RADIUS - size, -RADIUS - size, RADIUS + size, RADIUS + size);
                // Angles are negated and shifted by 90 so that 0 is at the top. Example:
                // mInitAngle 30, mStartAngle -20 and mStopAngle 40 give start -100 and sweep -60.
                canvas.drawArc(rt, -(mInitAngle + mStartAngle + 90), -(mStopAngle - mStartAngle), false, mPaintArc);
            }

            // draw arrows
            if(mOrientation != null)
                canvas.rotate(-mOrientation[0]);
            // The canvas was rotated by the negative azimuth above, so the needle turns against
            // the device's rotation.
            canvas.drawPath(mPath1, mPaint1);
            canvas.drawPath(mPath2, mPaint2);
        }

        @Override
        protected void onAttachedToWindow()
        {
            mAnimate = true;
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow()
        {
            mAnimate = false;
            super.onDetachedFromWindow();
        }
    }
}
