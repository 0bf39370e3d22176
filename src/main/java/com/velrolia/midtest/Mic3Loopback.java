/*
 * Routes loopback recording through the third microphone while resumed and clears that selection
 * on pause.
 */
package com.velrolia.midtest;

public class Mic3Loopback extends Mic1Loopback{
    private final String TAG = "Mic3Loop";
    @Override
    public void onResume(){
        am.setParameter("record_select_mic", "third-mic");
        super.onResume();
    }
    @Override
    public void onPause(){
        am.setParameter("record_select_mic", "none");
        super.onPause();
    }

}
