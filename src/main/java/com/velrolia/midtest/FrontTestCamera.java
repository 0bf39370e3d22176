/*
 * Runs a camera preview check screen: onCreate picks the camera id, onResume opens that camera
 * and, only when opening succeeded, starts the preview on the layout's SurfaceView, and onPause
 * releases it so each resume reopens it. The surface callbacks rebind the preview display when the
 * surface changes and stop the preview when it goes away. The user ends the test with the OK or
 * error button, which return result code 1 or -1 to the caller, while the listed hardware keys are
 * swallowed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class FrontTestCamera extends Activity implements SurfaceHolder.Callback {
	private static boolean LOGV = false;
	private static String ProjectTestModeMap = "camera";
	private static String ProjectTestModeFront = "front";
	/**
	 * Only this value is compared, against the sensor extra in onCreate.
	 */
	private static String ProjectTestModeBack = "back";
	protected Camera mCameraDevice;
	private Camera.Parameters mParameters;
	/**
	 * Replaced in onCreate by a CameraID lookup before any camera is opened.
	 */
	private int mCameraId = 0;
	/**
	 * Both values are computed in startpreview; the orientation is only applied on the l6140 and
	 * l6300 platforms.
	 */
	private int mDisplayRotation;
	private int mDisplayOrientation;
	SurfaceHolder mSurfaceHolder = null;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("FrontTestCamera", "+++++++++++surfaceCreated++++++++++++++++++++++++++++++");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("FrontTestCamera", "surfaceDestroyed++++++++++++++++++++++++++++++");
		if (mCameraDevice != null) {
			mCameraDevice.stopPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("FrontTestCamera", "surfaceChanged+++++++++++++++++++++++++++++");

		// A holder can report a change before its Surface exists, so binding waits for a later
		// callback.
		if (holder.getSurface() == null) {
			Log.d("FrontTestCamera", "holder.getSurface() == null");
			return;
		}
		Log.v("FrontTestCamera", "surfaceChanged. w=" + w + ". h=" + h);
		mSurfaceHolder = holder;
		// Binds the preview to the changed surface; any Throwable, including one from a null
		// camera, is only logged.
		try {
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
		} catch (Throwable ex) {  //只捕获Throwable异常
			Log.i("FrontTestCamera", "++++++++++++++++++++++++++++++++++++++");
		}
	}

	/**
	 * Chooses a preview size for targetRatio (width/height). Sizes within 0.001 of the ratio
	 * compete on how close their height is to the screen's shorter side; otherwise the
	 * closest-ratio size seen so far is kept, if its ratio differs by less than 1.0. Example:
	 * target 4/3, screen 1080x1920, sizes 1920x1080, 1440x1080, 640x480: 1920x1080 is kept first
	 * (diff 0.44), 1440x1080 then wins with ratio diff 0 and height diff 0, and 640x480 loses on
	 * height.
	 */
	public Camera.Size getOptimalPreviewSize(Activity currentActivity, List<Camera.Size> sizes, double targetRatio) {
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// The shorter screen side, so heights are compared the same way in either orientation.
		int targetHeight = Math.min(point.x, point.y);

		// Try to find an size match aspect ratio and size
		double min_ratio = 1.0;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			double tmp_min_ratio = Math.abs(ratio - targetRatio);
			if (tmp_min_ratio < min_ratio) {
				min_ratio = tmp_min_ratio;
				Log.i("FrontTestCamera", size.width + " x " + size.height);
				optimalSize = size;
			}

			// Sizes whose ratio is not a near-exact match skip the height contest.
			if (Math.abs(ratio - targetRatio) > 0.001) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			// Reached only when every ratio is off by 1.0 or more, or the list is empty; then the
			// height nearest targetHeight wins, and an empty list still yields null.
			double minDiff1 = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff1) {
					optimalSize = size;
					minDiff1 = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Opens mCameraId and configures it, returning the camera or null. When Camera.open throws, a
	 * later call on a null reference throws inside the second try, so the method returns null and
	 * onResume skips startpreview.
	 */
	public Camera openCamera() {
		try {
			Log.v("FrontTestCamera", "open camera " + mCameraId);
			mCameraDevice = Camera.open(mCameraId);
		} catch (RuntimeException ex) {
			Log.e("FrontTestCamera", "fail to connect Camera", ex);
		}
		Log.i("FrontTestCamera", "++++++++++++++++++getParameters++++++++++++++++++++++++++++");
		try {
			if (mCameraDevice != null)
				mParameters = mCameraDevice.getParameters();
			Log.i("FrontTestCamera", "++++++3" + mParameters.flatten());
			Camera.Size s = mParameters.getPictureSize();
			Log.d("FrontTestCamera", "size width=" + s.width + " ,size height=" + s.height);
			List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
			// The picture size's ratio is the target; for example 4000x3000 gives 1.333.
			Camera.Size optimalSize = this.getOptimalPreviewSize(this, sizes, (double) s.width / s.height);
			mParameters.setPreviewSize(1920, 1080);
			mParameters.setPictureSize(1920, 1080);
			mParameters.setDenoise("denoise-on");
			Log.d("FrontTestCamera", "optimalSize width=" + optimalSize.width + " ,optimalSize height=" + optimalSize.height);
			mCameraDevice.setParameters(mParameters);
			// Read back after setParameters so mParameters holds what the camera accepted before
			// startpreview reapplies it.
			mParameters = mCameraDevice.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mCameraDevice;
	}

	@Override
	public void onStop() {

		super.onStop();

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	/**
	 * Returns res with an empty Intent and finishes; the camera is left for onPause to release.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Only the p5000 platform honours the sensor extra: just the value back selects the back
		// camera, and any other value or a missing sensor key selects the front one. Other
		// platforms use the front camera.
		if (Build.LCT_HARDWARE_PLATFORM.equals("p5000_pcb")) {
			if (getIntent().getExtras().getString("sensor", "front").equals(ProjectTestModeBack)) {
				mCameraId = CameraID.instance().getBackCameraId();
			} else {
				mCameraId = CameraID.instance().getFrontCameraId();
			}
		} else {
			mCameraId = CameraID.instance().getFrontCameraId();
		}
		setContentView(R.layout.front_camera);

		Log.i("FrontTestCamera", "endttttttttttttttttttttttstartPreviewtttttttttttttttttttttttt");
	}


	/**
	 * Needs a successful openCamera first, since it dereferences mCameraDevice and reapplies
	 * mParameters. Registering this activity as the surface callback lets surfaceChanged rebind
	 * the preview once the surface is ready.
	 */
	public void startpreview() {
		Log.d("FrontTestCamera", "startpreview");
		SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
		mSurfaceHolder = preview.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mDisplayRotation = CameraID.instance().getDisplayRotation(FrontTestCamera.this);
		mDisplayOrientation = CameraID.instance().getDisplayOrientation(mDisplayRotation, mCameraId);
		Log.i("FrontTestCamera", "mDisplayRotation = " + mDisplayRotation + ",mDisplayOrientation= " + mDisplayOrientation + ",mCameraId= " + mCameraId);


		// Orientation per platform: 270 for aw900, the computed value for l6140 and l6300, and 90
		// for every other platform.
		if (Build.LCT_HARDWARE_PLATFORM.equals("aw900_pcb")) {
			mCameraDevice.setDisplayOrientation(270);
		} else
			if (Build.LCT_HARDWARE_PLATFORM.equals("l6140_pcb") || Build.LCT_HARDWARE_PLATFORM.equals("l6300_pcb")) {
				mCameraDevice.setDisplayOrientation(mDisplayOrientation);
			} else {
				mCameraDevice.setDisplayOrientation(90);
			}
		Log.i("FrontTestCamera", "ttttttttttttttttttttttsetParametersttttttttttttttttttttttttt");
		mCameraDevice.setParameters(mParameters);
		Log.i("FrontTestCamera", "endttttttttttttttttttttttsetParametersttttttttttttttttttttttttt");
		// Failures are only logged; surfaceChanged binds the holder again when the surface
		// changes.
		try {
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
		} catch (Throwable ex) {  //只捕获Throwable异常
			Log.i("FrontTestCamera", "++++++++++++++++++++++++++++++++++++++");
		}
		Log.i("FrontTestCamera", "ttttttttttttttttttttttstartPreviewtttttttttttttttttttttttt");
		try {
			mCameraDevice.startPreview();
		} catch (Throwable ex2) {
			Log.i("FrontTestCamera", "++++++++++++++++++++++++++++");
		}
		
		Log.i("FrontTestCamera", "endttttttttttttttttttttttstartPreviewtttttttttttttttttttttttt");

	}
	/**
	 * OK button: result code 1.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	/**
	 * Error button: result code -1.
	 */
	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};
	/**
	 * Returning true consumes the listed keys so normal dispatch never sees them, which leaves the
	 * two buttons to end the test; every other key passes on.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
			switch (keyCode) {   
 
			case KeyEvent.KEYCODE_HOME:  
			case KeyEvent.KEYCODE_VOLUME_UP:           
			case KeyEvent.KEYCODE_VOLUME_DOWN:          
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CALL:          
			case KeyEvent.KEYCODE_ENTER:          
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_UP:          
			case KeyEvent.KEYCODE_MENU:          
			case KeyEvent.KEYCODE_SEARCH:          
			case KeyEvent.KEYCODE_DPAD_DOWN:          
			case KeyEvent.KEYCODE_DPAD_LEFT:          
			case KeyEvent.KEYCODE_DPAD_RIGHT:  				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENDCALL: 
			case KeyEvent.KEYCODE_FOCUS:     
			case KeyEvent.KEYCODE_HEADSETHOOK:
				return true;          
			default:          
				break;
			}
		return super.dispatchKeyEvent(event);   
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d("FrontTestCamera", "onResume");
		// Buttons are wired on every resume, and the camera is reopened because onPause released
		// it.
		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		local_ok_button.setVisibility(View.VISIBLE);
		local_error_button.setVisibility(View.VISIBLE);
		Camera mca = openCamera();
		if (mca != null) {
			startpreview();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.d("FrontTestCamera", "onPause");
		// Releasing here frees the camera while paused, and nulling the field keeps onDestroy from
		// releasing it twice.
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("FrontTestCamera", "onDestroy");
		// Non-null only if onPause did not already release it.
		if (mCameraDevice != null) {
			mCameraDevice.stopPreview();
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}

}
