/*
 * While resumed, shows the backflashled0 prompt with lightTorch1(true); on pause, calls
 * lightTorch1(false) before the superclass pause.
 */
package com.velrolia.midtest;

public class Flash_FileBack extends Flash {
	@Override
	protected void onResume() {
		super.onResume();
		mTextView.setText(getString(R.string.backflashled0).toString());
		lightTorch1(true);
	}

	@Override
	protected void onPause() {
		lightTorch1(false);
		super.onPause();
	}
}
