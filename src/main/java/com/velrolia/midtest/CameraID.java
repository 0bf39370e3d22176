package com.velrolia.midtest;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Finds the camera ids by facing and works out the preview orientation for the display.
 */
public class CameraID {
	private static CameraID sInstance;

	public static synchronized CameraID instance() {
		if (sInstance == null) {
			sInstance = new CameraID();
		}
		return sInstance;
	}

	/** The id of the first camera facing the user, or 0 when there is none. */
	public int getFrontCameraId() {
		return findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/** The id of the first camera facing away from the user, or 0 when there is none. */
	public int getBackCameraId() {
		return findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private int findCameraId(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}

	/** The display rotation in degrees: 0, 90, 180 or 270. */
	public int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/** The clockwise angle for setDisplayOrientation so the preview shows upright. */
	public int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front preview is mirrored, so the angle is taken the other way
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}
}
