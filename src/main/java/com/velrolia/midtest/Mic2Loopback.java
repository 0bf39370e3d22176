/*
 * Runs the parent's loopback test with ForceUseSpecificMic set to 2, set before the parent's
 * onResume starts recording.
 */
package com.velrolia.midtest;

public class Mic2Loopback extends Mic1Loopback {

    private final String TAG = "Mic2Loop";  

    @Override
    public void onResume() {
        am.setParameters("ForceUseSpecificMic=2");
        super.onResume();
    }

    @Override
    public void onPause() {
        am.setParameters("ForceUseSpecificMic=0");
        super.onPause();
    }
}
