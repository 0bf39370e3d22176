/*
 * While resumed, shows the frontflashledtest prompt with lightTorch(true); on pause, calls
 * lightTorch(false) before the superclass pause.
 */
package com.velrolia.midtest;

public class Flash_FileFront extends Flash {
	@Override
	protected void onResume() {
		super.onResume();
		mTextView.setText(getString(R.string.frontflashledtest).toString());
		lightTorch(true);
	}

	@Override
	protected void onPause() {
		lightTorch(false);
		super.onPause();
	}
}
