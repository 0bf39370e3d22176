/*
 * Runs a back-camera tap-to-focus check. onCreate opens the back camera through the legacy API,
 * sets 1920x1080 preview and picture sizes with denoise on, binds the preview surface, and 300 ms
 * later starts preview and enables tap detection. A tap inside the preview goes to a gesture
 * detector, whose single tap passes its coordinates to MidFocusOverlayManager and starts a camera
 * autofocus. The manager reports back through the FocusUI methods, which move the focus indicator,
 * change its icon and hide it 5 s after a result. The camera is released in onPause and reopened
 * in onResume, and the OK and error buttons finish the activity with result 1 or -1.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolia.midtest.MidFocusOverlayManager.FocusUI;
import com.velrolia.midtest.MidFocusOverlayManager.Listener;

import java.util.List;

/**
 * Serves as surface callback, focus UI, focus listener and tap listener at once, so both
 * MidFocusOverlayManager and MyGestureListener are constructed with this activity.
 */
public class BackTestCameraFocus extends Activity implements
SurfaceHolder.Callback, FocusUI, Listener,MyGestureListener.SingleTapListener{

	private static boolean LOGV = false;
	private static String ProjectTestModeMap = "camera";
	private static String ProjectTestModeFront = "front";
	private static String ProjectTestModeBack = "back";

	protected Camera mCameraDevice;
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

	private CameraInfo mCameraInfo;
	private Parameters mParameters;
	private final AutoFocusCallback mAutoFocusCallback =
			new AutoFocusCallback();
	private GestureDetector mGestureDetector;
	private MidFocusOverlayManager mFocusManager;
	private ScaleAnimation scaleAnimation = null;
	private ImageView image = null;
	SurfaceHolder mSurfaceHolder = null;
	SurfaceView mPreview = null;


	/**
	 * Set when opening or configuring the camera throws; once true, onCreate shows the title text
	 * instead of the preview and onResume does not reopen the camera.
	 */
	private boolean testBreak = false;
	private SurfaceView mview = null;
	private TextView text = null;
	/**
	 * Finishes with result code 1 for the OK button; listener2 below uses -1 for the error button.
	 */
	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	OnClickListener listener2 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};


	private Handler handler = new Handler();
	/**
	 * Posted 300 ms after onCreate; the gesture detector is created only after startPreview
	 * returns, so dispatchTouchEvent ignores taps until preview runs, and any failure, including a
	 * null camera, leaves the detector null.
	 */
	private Runnable rnable = new Runnable() {
		@Override
		public void run() {
			try{
				mCameraDevice.startPreview();
				mGestureDetector = new GestureDetector(BackTestCameraFocus.this,
						new MyGestureListener(BackTestCameraFocus.this));
			}catch(Throwable ex){
				Log.i("BackTestCameraFocus", "++++++++++++run_camera_for 300ms+++++++++++++");

			}

		}
	};
	private Handler timeout_handler = new Handler();
	/**
	 * Hides the focus indicator; showEnd schedules it 5 s after each result and showStart cancels
	 * it when a new focus begins.
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {
			timeout_handler.removeCallbacks(task);
			image.clearAnimation();
			image.setVisibility(View.INVISIBLE);

		}
	};


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("BackTestCameraFocus", "+++++++++++surfaceCreated++++++++++++++++++++++++++++++");
		Log.i("BackTestCameraFocus", "tttttttttttttttttttttt surfaceCreated startPreview tttttttttttttttttttttttt");
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("BackTestCameraFocus", "surfaceDestroyed++++++++++++++++++++++++++++++");

		// Null once onPause has released the camera.
		if (mCameraDevice != null) {
			mCameraDevice.stopPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("BackTestCameraFocus", "surfaceChanged+++++++++++++++++++++++++++++");
		if (holder.getSurface() == null) {
			Log.d("BackTestCameraFocus", "holder.getSurface() == null");
			return;
		}

		// Preview is stopped before the surface is rebound; if stopping throws, including a
		// NullPointerException on a released camera, the method returns without restarting
		// preview.
		try {
			mCameraDevice.stopPreview();
		} catch (Exception ex) {
			Log.e("BackTestCameraFocus", "stopPreview Exception");
			return;
		}

		Log.v("BackTestCameraFocus", "surfaceChanged. w=" + w + ". h=" + h);

		mSurfaceHolder = holder;

		try {
	
			// Reapplies the current parameters unchanged, then binds the new holder and restarts
			// preview.
			Camera.Parameters	params = mCameraDevice.getParameters();
			mCameraDevice.setParameters(params);
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);

			mCameraDevice.startPreview();

		} catch (Throwable ex) {
			Log.i("BackTestCameraFocus", "++++++++++++++++++++++++++++++++++++++");

		}

	}

	/**
	 * Picks a preview size for targetRatio; a size replaces the pick when its ratio is closer than
	 * any earlier one (threshold starts at 1), and again when it is within 0.001 of targetRatio
	 * with a height nearer the display's shorter side than earlier matches. Example: target 4/3,
	 * shorter side 1080, sizes 1920x1080 then 1440x1080: 1920x1080 is taken with ratio difference
	 * 0.444, then 1440x1080 replaces it with ratio and height differences of 0.
	 */
	public Camera.Size getOptimalPreviewSize(Activity currentActivity,
			List<Camera.Size> sizes, double targetRatio) {
		final double ASPECT_TOLERANCE = 0.001;
		if (sizes == null) {
			return null;
		}

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		Display display = currentActivity.getWindowManager()
				.getDefaultDisplay();

		Point point = new Point();
		display.getSize(point);

		int width = point.x;
		int height = point.y;

		// The display's shorter side, compared with size.height whatever the current screen
		// orientation.
		int targetHeight1 = Math.min(width, height);

		double min_tmp_finally = 1;

		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			double min_tmp = Math.abs(ratio - targetRatio);
			if (min_tmp < min_tmp_finally) {
				min_tmp_finally = min_tmp;
				Log.i("BackTestCameraFocus", size.width + " x " + size.height);
				optimalSize = size;
			}

			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight1) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight1);
			}
		}

		// Reached only when sizes is empty or every ratio differs from targetRatio by at least 1,
		// since the first loop otherwise sets optimalSize; then nearest height alone decides.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight1) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight1);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Opens and configures mCameraId; exceptions set testBreak instead of propagating, and the
	 * device, possibly null, is returned.
	 */
	public Camera openCamera() {
		try {
			Log.v("BackTestCameraFocus", "open camera " + mCameraId);
			
			// 256 (0x100) requests the HAL1 camera API
			mCameraDevice =  Camera.openLegacy(mCameraId, 256);

		} catch (RuntimeException e) {
			// With testBreak set, configuration below is skipped, so getParameters is not called
			// on a null device.
			testBreak = true;
			Log.e("BackTestCameraFocus", "fail to connect Camera", e);
		}

		Log.i("BackTestCameraFocus", "++++++++++++++++++getParameters++++++++++++++++++++++++++++");

		if (!testBreak) {
			try {
				mParameters = mCameraDevice.getParameters();
				Log.i("BackTestCameraFocus", "++++++3" +mParameters.flatten());
				// Platform-specific picture size, read back below to derive the target ratio;
				// 1280x960 gives 4/3.
				if (Build.LCT_HARDWARE_PLATFORM.equals("l9100_pcb")){
					mParameters.setPictureSize(1280, 960);
				}
				
				Size pictureSize = mParameters.getPictureSize();

				Log.d ("BackTestCameraFocus", "Picture size"+ pictureSize.width+" x "+pictureSize.height);

				List<Size> sizes = mParameters.getSupportedPreviewSizes();

				if (sizes == null) {
					Log.i("BackTestCameraFocus", "++++++++++++ sizes == null ++++++++++++++++++++++");
				}
				// The chosen size is only logged, since preview and picture sizes are set to
				// 1920x1080 below; a null list or null result makes the log line throw, which the
				// catch turns into testBreak.
				Size optimalSize = getOptimalPreviewSize(this, sizes,
						(double) pictureSize.width / pictureSize.height);

				if (optimalSize == null) {
					Log.i("BackTestCameraFocus", "++++++++++++ optimalSize == null ++++++++++++++++++++++");
				}
				Log.i("BackTestCameraFocus", "[dev] optimalSize "
						+ "width = " + optimalSize.width
						+ ","+ "height = " + optimalSize.height);

				mParameters.setPreviewSize(1920, 1080);
				mParameters.setPictureSize(1920, 1080);


				Log.i("BackTestCameraFocus", "[dev] denoise before = " + mParameters.getDenoise());
				mParameters.setDenoise("denoise-on");
				Log.i("BackTestCameraFocus", "[dev] denoise after = " + mParameters.getDenoise());
				
				// Reading back leaves mParameters holding what the driver accepted; onCreate
				// applies this copy again.
				mCameraDevice.setParameters(mParameters);
				mParameters = mCameraDevice.getParameters();

				// Runs only after configuration succeeds; an existing manager is kept when
				// onResume reopens the camera.
				initializeFocusManager();
			} catch (Exception exception) {
				testBreak = true;
			}
		}

		return mCameraDevice;
	}
	private void initializeFocusManager() {
		// if mFocusManager not null, reuse it
		// otherwise create a new instance
		if (mFocusManager == null) {
			mFocusManager = new MidFocusOverlayManager(this,this);
		}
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
	 * The result code is returned with an empty Intent before the activity finishes.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		this.setResult(res, mIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);


		mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

		mCameraInfo = new CameraInfo();
		// Index 0 equals CAMERA_FACING_BACK, so this info describes the camera opened below; its
		// orientation sets the display rotation.
		Camera.getCameraInfo(0,mCameraInfo);

		Log.i("BackTestCameraFocus", "ttttttttttttttttttttttopencaemratttttttttttttttttttttttttt");
		// Runs before setContentView; the testBreak it leaves decides between preview and title
		// text below.
		openCamera();
		Log.i("BackTestCameraFocus", "endttttttttttttttttttttttopencaemratttttttttttttttttttttttttt");
                if (Build.LCT_HARDWARE_PLATFORM.equals("l9100_pcb")) {
		    setContentView(R.layout.back_camera_focus_l9100);
		} else {
                    setContentView(R.layout.back_camera_focus);
		}

		mview = (SurfaceView) findViewById(R.id.camera_preview);
		text = (TextView) findViewById(R.id.title);
		
		image = (ImageView)findViewById(R.id.camera_focus);
		image.setVisibility(View.INVISIBLE);

		if (!testBreak) {
			mPreview = (SurfaceView) findViewById(R.id.camera_preview);
			mSurfaceHolder = mPreview.getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			// Uses the sensor's mounting angle directly; for example 90 rotates the preview by 90
			// degrees.
			int orientation = (mCameraInfo.orientation +  0) % 360;
			mCameraDevice.setDisplayOrientation(orientation);


			Log.i("BackTestCameraFocus", "ttttttttttttttttttttttsetParametersttttttttttttttttttttttttt");
			mCameraDevice.setParameters(mParameters);
			Log.i("BackTestCameraFocus", "endttttttttttttttttttttttsetParametersttttttttttttttttttttttttt");

			try {
				mCameraDevice.setPreviewDisplay(mSurfaceHolder);
			} catch (Throwable ex) {
				Log.i("BackTestCameraFocus", "++++++++++++++++++++++++++++++++++++++");

			}

			Log.i("BackTestCameraFocus", "ttttttttttttttttttttttstartPreviewtttttttttttttttttttttttt");
			Log.i("BackTestCameraFocus", "endttttttttttttttttttttttstartPreviewtttttttttttttttttttttttt");

			// preview and tap detection start shortly after the surface is set up
			handler.postDelayed(rnable, 300);
		} else {
			// On camera failure mPreview stays null, so dispatchTouchEvent never sends taps to a
			// detector.
			mview.setVisibility(View.INVISIBLE);
			text.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Swallows navigation, hardware and camera keys so they don't act
	 * on the test screen; all other keys are dispatched normally.
	 */

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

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
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			// Returning true consumes both the down and the up event of each listed key.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Left and top edges count as inside, right and bottom do not; the view's bounds are in its
	 * parent's coordinates.
	 */
	public boolean isInsideRect(View v, MotionEvent evt) {
		int left = v.getLeft();
		int top = v.getTop();
		int bottom = v.getBottom();
		int right = v.getRight();

		if ((evt.getX() >= left) && (evt.getX() < right) && (evt.getY() >= top)
				&& (evt.getY() < bottom))
			return true;
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// Touches inside the preview go only to the detector, not to child views; before the
		// delayed runnable creates it, or after camera failure, normal dispatch applies.
		if (mPreview != null && mGestureDetector != null && isInsideRect(mPreview, m)) {
			return mGestureDetector.onTouchEvent(m);
		} else {
			return super.dispatchTouchEvent(m);
		}
	}

	/** User taps or clicks to focus */
	@Override
	public void onSingleTapUp(View view, int x, int y) {
		Log.e("BackTestCameraFocus","onSingleTapUp");
		// The manager handles the tap position first, then the camera focuses; the result returns
		// through mAutoFocusCallback to mFocusManager.onAutoFocus.
		mFocusManager.onSingleTapUp(x, y);
		autoFocus();
	}

	@Override
	public void autoFocus() {
		try {
			// Exceptions from the driver, or a NullPointerException on a released camera, are
			// logged and no focus result follows.
			mCameraDevice.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			Log.e("BackTestCameraFocus", "error"+e.toString());
		}
	}  

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are set again on every resume, replacing the earlier ones.
		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		local_ok_button.setVisibility(View.VISIBLE);
		local_error_button.setVisibility(View.VISIBLE);
		// Skipped on the first resume, when the camera from onCreate is still open; runs after
		// onPause released it, and mSurfaceHolder is only set when onCreate succeeded.
		if (mCameraDevice == null && mSurfaceHolder != null && !testBreak) {
			openCamera();
			if (!testBreak) {
				mCameraDevice.setDisplayOrientation((mCameraInfo.orientation + 0) % 360);
				try {
					mCameraDevice.setPreviewDisplay(mSurfaceHolder);
					mCameraDevice.startPreview();
				} catch (Throwable ex) {
					Log.i("BackTestCameraFocus", "++++++++++++++++++++++++++++++++++++++");
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is reopened in onResume.
		if (null != mCameraDevice) {
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void setFocusPosition(int x, int y) {
		Log.e("BackTestCameraFocus","setFocusPosition.X:"+x+" Y:"+y);
		// Moves the indicator's left and top edges to the point the manager computed.
		image.setX(x);
		image.setY(y);

	}
	@Override
	public void onFocusStarted() {
		Log.e("BackTestCameraFocus","onFocusStarted");
		showStart();
		
	}
	@Override
	public void onFocusSucceeded(boolean timeOut) {
		Log.e("BackTestCameraFocus","onFocusSucceeded");
		showEnd(true);
		
	}
	@Override
	public void onFocusFailed(boolean timeOut) {
		Log.e("BackTestCameraFocus","onFocusFailed");
		showEnd(false);
		
	}
	/**
	 * Sets the success or failure icon and restarts the 5 s hide timer, so repeated results never
	 * leave more than one pending hide.
	 */
	public void showEnd(boolean result) {

		image.setVisibility(View.VISIBLE);
	

		if(result){
			image.setImageResource(R.drawable.focus_succes);
		}else{
			image.setImageResource(R.drawable.focus_fail);
		}

		timeout_handler.removeCallbacks(task);
		timeout_handler.postDelayed(task, 5000);

	}


	public void showStart() {
		
		// Cancels a hide left over from an earlier result so the indicator is not hidden during
		// this focus.
		timeout_handler.removeCallbacks(task);
		image.clearAnimation();
		image.setVisibility(View.VISIBLE);
		image.setImageResource(R.drawable.focus);
		Log.e("BackTestCameraFocus","wight:"+image.getMaxWidth()+" height:"+image.getMaxHeight());
		
	}

	/**
	 * Called on the looper of the thread that opened the camera, here the main thread via onCreate
	 * or onResume, and hands the result to mFocusManager.
	 */
	private final class AutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean focused, Camera camera) {
			
			Log.v("BackTestCameraFocus", "focused = " + focused);
		
			mFocusManager.onAutoFocus(focused);
		}
	}
}
