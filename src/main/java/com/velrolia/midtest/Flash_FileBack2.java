/*
 * While resumed, shows the backflashled1 prompt with lightTorch2(true); on pause, calls
 * lightTorch2(false) before the superclass pause.
 */
package com.velrolia.midtest;

public class Flash_FileBack2 extends Flash {
	@Override
	protected void onResume() {
		super.onResume();
		mTextView.setText(getString(R.string.backflashled1).toString());
		lightTorch2(true);
	}

	@Override
	protected void onPause() {
		lightTorch2(false);
		super.onPause();
	}
}
