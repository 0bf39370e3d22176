/*
 * Selects the back camera for the shared capture test in its base class.
 */
package com.velrolia.midtest;

public class BackCameraActivity extends CameraBaseActivity {
	
	@Override
	public void setCamera() {
		mCameraId = CAMERA_BACK;
	}

}
