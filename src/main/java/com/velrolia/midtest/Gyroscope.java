/*
 * Screen for a gyroscope test: it integrates angular rate samples into accumulated angles in
 * degrees, shows the raw rates, and passes the angles to a GyroRenderer so the square on screen
 * follows the device. The first sensor event sets a baseline. The pass button is enabled once all
 * three angles differ from that baseline by more than one degree at the same time and the driver
 * self-test result has been accepted. The pass and fail buttons end the screen with result 1 or
 * -1, and Home ends it with 2. Sensor listening and GL rendering run only between onResume and
 * onPause.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Gyroscope extends Activity implements SensorEventListener
{       
    private final String TAG = "GYROSCOPE"; 
    private final float EVT_THRESHOLD = (float)0.3; 
	/**
	 * Sensor timestamps are in nanoseconds; this factor converts them to seconds.
	 */
	private final static float NS2S = 1.0f / 1000000000.0f;
	/**
	 * Per-sample angle changes of this size or less, in degrees, are dropped so that small sensor
	 * noise does not add up.
	 */
	private static final float ANGLE_THRESHOLD = 0.03f;
	/**
	 * How far, in degrees, each axis must move from the baseline before the pass button is
	 * enabled.
	 */
	private static final float ANGLE_PASS = 1.0f;
    
	/**
	 * Stays 0 until the first event arrives, which marks the case where there is no earlier sample
	 * to take a time step from.
	 */
	private long timestamp;
	
	private	float angleX = 0.0f;
	private	float angleY = 0.0f;
	private	float angleZ = 0.0f;
	
	
	private GyroRenderer mRender;
	
	private boolean mbInited = false;
	/**
	 * Baseline angles taken on the first event.
	 */
	private float _angleX = 0.0f;
	private float _angleY = 0.0f;
	private float _angleZ = 0.0f;
	
    private SensorManager mSensorManager; 
    private GLSurfaceView glSurface;
    private Button button1;
    private boolean[] okFlag = new boolean[3];
    
    /**
     * When false, onCreate marks the self test as passed, so readSelftestFile does nothing.
     */
    private boolean needCheckSelfTest = true;
    private boolean bSelftestOk = false;
    
    private TextView acc_x = null;
    private TextView acc_y = null;
    private TextView acc_z = null;
    
    private int SENSOR_TYPE = Sensor.TYPE_GYROSCOPE;

    View.OnClickListener listenerOk = new View.OnClickListener() {
    @Override
        public void onClick(View v) {
        destroy(1);
    }
    };

    View.OnClickListener listenerFail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        destroy(-1);
    }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE); 
        
        setContentView(R.layout.gyro_test);
        LinearLayout l =(LinearLayout) findViewById(R.id.content_layout);        
        
        glSurface = new GLSurfaceView(this);
        mRender = new GyroRenderer();
        glSurface.setRenderer(mRender);
        l.addView(glSurface);
        
        acc_x = (TextView)findViewById(R.id.acce_x);
        acc_y = (TextView)findViewById(R.id.acce_y);
        acc_z = (TextView)findViewById(R.id.acce_z);
        
        button1 = (Button)findViewById(R.id.button_1);
        // Stays disabled until onSensorChanged sees enough rotation on all axes.
        button1.setEnabled(false);
        button1.setOnClickListener(listenerOk);
        Button button2 = (Button)findViewById(R.id.button_2);
        button2.setOnClickListener(listenerFail);
        
		if (!needCheckSelfTest) 
		{
			bSelftestOk = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(SENSOR_TYPE), SensorManager.SENSOR_DELAY_GAME);
		glSurface.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering stops sensor callbacks and GL rendering while the screen is not in front;
		// onResume starts both again.
		mSensorManager.unregisterListener(this);
		glSurface.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// On the first event timestamp is 0, so this dT is meaningless; the check below throws it
		// away.
		float dT = (event.timestamp - timestamp) * NS2S;
		
		if (timestamp != 0)
		{
		    acc_x.setText ("X: " + event.values[0]);
		    acc_y.setText ("Y: " + event.values[1]);
		    acc_z.setText ("Z: " + event.values[2]);
			// Rate in rad/s times seconds, converted to degrees; for example 0.5 rad/s over 0.02 s
			// gives 0.01 rad, about 0.573 degrees, which passes the threshold, while 0.02 rad/s
			// over the same time gives about 0.023 degrees and is dropped.
			double angle_dX = event.values[0] * dT * 180.0f / Math.PI;
			double angle_dY = event.values[1] * dT * 180.0f / Math.PI;
			double angle_dZ = event.values[2] * dT * 180.0f / Math.PI;

				if (Math.abs(angle_dX) > ANGLE_THRESHOLD)
				{
					angleX = (float)(angleX + angle_dX);
				}
				if (Math.abs(angle_dY) > ANGLE_THRESHOLD)
				{
					angleY = (float)(angleY + angle_dY);
				}
				if (Math.abs(angle_dZ) > ANGLE_THRESHOLD)
				{
					angleZ = (float)(angleZ + angle_dZ);
				}
			
		}
		
		Log.d(TAG,"angleX="+angleX);
		Log.d(TAG,"angleY="+angleY);
		Log.d(TAG,"angleZ="+angleZ);
		
		// Called on every event; once bSelftestOk becomes true it no longer reads the file.
		readSelftestFile();
		
		// On the first event no increment has been added yet, so the baseline is the current
		// angles, 0 on a fresh start.
		if (!mbInited) 
		{
			_angleX = angleX; 
			_angleY = angleY; 
			_angleZ = angleZ;
			mbInited = true;
		} 
		else 
		{
			// All three axes must exceed the threshold together, so turning about one axis only
			// never enables the button; once enabled it stays enabled.
			if (!button1.isEnabled() && 
				(Math.abs(angleX - _angleX) > ANGLE_PASS) && 
				(Math.abs(angleY - _angleY) > ANGLE_PASS) && 
				(Math.abs(angleZ - _angleZ) > ANGLE_PASS) && 
				bSelftestOk)
			{
				button1.setEnabled(true);
			}
		}
		mRender.updateSpeed(angleX, angleY, angleZ);	 
		 
		// Stored last so that the next event measures its time step from this one.
		timestamp = event.timestamp;
	}
	
    private void destroy(int res){
	
	    Intent mIntent = new Intent();
	    setResult(res,mIntent);
	    finish();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        int keyCode = event.getKeyCode();
        boolean handled = true;
	
	    // The listed keys are consumed without being passed on; Home ends the screen with result 2
	    // on key release; all other keys go to the default handling.
	    switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		    if (event.getAction() == KeyEvent.ACTION_UP){
			Log.d(TAG, "destroy 2");
			destroy(2);
		    }
			break;			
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
			handled = super.dispatchKeyEvent(event);
	    }
	    return handled;
    }
	
	/**
	 * Reads up to 10 bytes of the driver self-test file. A missing file, or a
	 * FileNotFoundException, counts as passed, and so does content that begins with '1'. Other
	 * content or an IOException leaves the flag false, so the next sensor event tries again.
	 */
	private void readSelftestFile() 
	{	
		File selftest = new File("/sys/bus/platform/drivers/gyroscope/selftest");
		if (!bSelftestOk)
		{
			if (selftest.exists())
			{			
				Log.i(TAG, "selftest file can read " + selftest.canRead());
				try 
				{
					FileInputStream fis = new FileInputStream(selftest);
					byte[] data = new byte[10];
					int len;
					try
					{
						len = fis.read(data);
					}
					finally
					{
						fis.close();
					}
					// Decodes the whole 10-byte array, so bytes past len show up in the log as
					// zero characters.
					Log.i(TAG,"selftest file content " + new String(data, "UTF-8"));
					// A leading '1' means the self test passed
					if (len > 0 && '1' == data[0])
					{
						bSelftestOk = true;
					}
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					bSelftestOk = true;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.i(TAG,"selftest file not exist");
				bSelftestOk = true;
			}
		}
	}	
}
