/*
 * Runs a tap-to-capture camera check: onCreate opens camera 1, sizes its picture and preview and
 * starts the preview on the SurfaceView, and the first tap on the preview takes a picture that
 * jpegCallback mirrors, rotates and shows in the ImageView. The OK button stays disabled until
 * that tap, so passing needs a capture; the error and reset buttons return -1 and 2. Each result
 * path releases the camera before finishing, and surfaceDestroyed also releases it.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

public class FrontTestCameraClick extends Activity {
	/**
	 * Camera id passed to Camera.open; because it equals CAMERA_FACING_FRONT, captured images are
	 * mirrored.
	 */
	private static int OPTION_SNAPSHOT = 1;
	private SurfaceView preview;
	ImageView iv;
	SurfaceHolder surfaceHolder = null;
	private Camera camera;
	boolean clickable = true;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};

	/**
	 * Releases the camera before finishing, then returns res (1 OK, -1 error, 2 reset) with an
	 * empty Intent.
	 */
	private void destroy(int res) {
		if(camera!=null){
			camera.release();
			camera=null;
			}
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}
	/**
	 * Set after the first capture and reset in onResume, so each resume allows one capture.
	 */
	boolean clicked = false;
	View.OnClickListener listener3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(2);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cameraclick);
		iv = (ImageView) findViewById(R.id.iv);
		preview = (SurfaceView) findViewById(R.id.preview);
		ImageView cameraView = (ImageView) findViewById(R.id.camera_focus);
		cameraView.setVisibility(View.INVISIBLE);
		Button resetbutton = (Button) findViewById(R.id.reset_button);
		resetbutton.setOnClickListener(listener3);

		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(callback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the first tap takes a picture, and only with an open camera
				if (!clicked && camera != null) {
					capature();
					clicked = true;
					local_ok_button.setEnabled(true);
				}
			}
		});
		// The camera is opened here, once per activity instance, rather than on resume.
		getcamera(surfaceHolder);

	}

	/**
	 * Opens the camera if it is not already open; if open throws, it returns with camera null. The
	 * picture size is the first supported size at least 720 wide, or the first in the list when
	 * none is; for example [320x240, 640x480, 1280x720] gives 1280x720. The preview size then
	 * follows that picture's aspect ratio.
	 */
	public void getcamera(SurfaceHolder surfaceHolder) {
		Log.v("", "ddddd_88frontcamera_coming");
		try {
			
			if (camera == null) {
				camera = Camera.open(OPTION_SNAPSHOT);
			}
		} catch (Exception e) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			return;
		}

		// Portrait preview; jpegCallback rotates the captured image by the same 90 degrees.
		camera.setDisplayOrientation(90);
		Camera.Parameters p = camera.getParameters();

		List<Camera.Size> sizes = p.getSupportedPictureSizes();
		int position = 0;
		for (int i = 0; i < sizes.size(); i++) {
			if (sizes.get(i).width >= 720) {
				position = i;
				break;
			}
		}
		p.setPictureSize(sizes.get(position).width, sizes.get(position).height);

		Camera.Size size = sizes.get(position);
		List<Camera.Size> sizes2 = p.getSupportedPreviewSizes();
		Camera.Size optimalSize = this.getOptimalPreviewSize(this, sizes2, (double) size.width / size.height);
		p.setPreviewSize(optimalSize.width, optimalSize.height);

		camera.setParameters(p);
		// Errors are ignored here; surfaceChanged binds the holder again when the surface changes.
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (Exception e) {
		}
		camera.startPreview();
	}

	SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops and releases the camera, and nulls it so destroy and the tap handler skip it.
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			surfaceHolder = holder;
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Throwable ex) {

			}
		}
	};
	/**
	 * Same selection as in FrontTestCamera: a ratio match within 0.001 with the height nearest the
	 * screen's shorter side, else the closest ratio under a 1.0 difference, else the nearest
	 * height.
	 */
	public Camera.Size getOptimalPreviewSize(Activity currentActivity, List<Camera.Size> sizes, double targetRatio) {
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int targetHeight = Math.min(point.x, point.y);

		// Try to find an size match aspect ratio and size
		double min_ratio = 1.0;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			double tmp_min_ratio = Math.abs(ratio - targetRatio);
			if (tmp_min_ratio < min_ratio) {
				min_ratio = tmp_min_ratio;
				optimalSize = size;
			}

			if (Math.abs(ratio - targetRatio) > 0.001) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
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

	public void capature() {
		// No raw callback is passed; the JPEG bytes arrive in jpegCallback, and the preview stops
		// after the picture is taken.
		camera.takePicture(shutterCallback, null, jpegCallback);
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Bitmap resizedBitmap;
			// Mirror the image taken by the front camera
			if (OPTION_SNAPSHOT == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Matrix m = new Matrix();
				// Scaling x by -1 flips the image left to right, matching the mirrored
				// front-camera preview.
				m.setScale(-1f, 1f);
				resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
						.getHeight(), m, true);
				bitmap = resizedBitmap;
			}
			// 创建操作图片是用的matrix对象.   
			Matrix matrix = new Matrix();

			// Rotates 90 degrees to match the portrait preview orientation set in getcamera.
			matrix.setRotate(90);
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap = resizedBitmap;
			iv.setImageBitmap(bitmap);

		}
	};
	Button local_ok_button;
	Button local_error_button;

	@Override
	protected void onResume() {
		super.onResume();
		Toast.makeText(FrontTestCameraClick.this, "点击屏幕即可拍照", Toast.LENGTH_SHORT).show();
		// Each resume re-arms a single capture and keeps OK disabled until it happens.
		clicked = false;
		local_ok_button = (Button) findViewById(R.id.ok_button);
		local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		local_ok_button.setVisibility(View.VISIBLE);
		local_ok_button.setEnabled(false);
		local_error_button.setVisibility(View.VISIBLE);
	}

}
