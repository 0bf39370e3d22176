/*
 * Hands the front camera check to a capture activity started with the PROJECT_MODE_CAPTURE action,
 * a "camera" extra of "front" and a "shut" extra of true, then relays its result. Results 1, -1
 * and 2 go straight back through destroy. Any other result, a missing capture activity, or a set
 * mHasTested flag ends with -1 after a delay on timeout_handler. destroy removes that pending
 * callback first, so a timeout cannot trigger a second finish.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class FrontCameraAndGallery extends Activity {
    /**
     * Same tag and log texts as FrontCamera, so the two screens' log lines cannot be told apart by
     * tag alone.
     */
    private final String TAG = "Midtest-frontcamera";
    private TextView mInfo;
    private final int CAMERA = 22001;
    private final int TIME_EXIT =2000;
      private Handler timeout_handler = new Handler();
      private Runnable timeout_exit = new Runnable() {

        public void run() {
          Log.d(TAG, "run--20seconds exit,return fail");
          destroy(-1);
        }
    	};
    	
    	private void destroy(int result) {
    		timeout_handler.removeCallbacks(timeout_exit);
    		Intent mIntent = new Intent();     
    		setResult(result, mIntent);     
    		finish();
    	}

    /**
     * A separate static from FrontCamera.mHasTested, so setting one does not affect the other;
     * while true, onCreate only schedules the -1 result.
     */
    public static boolean mHasTested = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "FrontCamera onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera);
        mInfo = (TextView) findViewById(R.id.info);

        // already tested: report failure after a delay instead of starting the camera
        if(mHasTested) {
            Log.d(TAG, "FrontCamera ignore");
              timeout_handler.postDelayed(timeout_exit, 5000);
        	return;
        }
        
        try {
                Log.d(TAG, "FrontCamera onCreate [1]");
                Intent intent = new Intent("android.media.action.PROJECT_MODE_CAPTURE");
                Bundle bundle = new Bundle();
                bundle.putString("camera", "front");
                // The only extra that differs from FrontCamera's request; how it is used is up to
                // the capture activity.
                bundle.putBoolean("shut", true);
                intent.putExtras(bundle);
		        startActivityForResult(intent,CAMERA);
            } catch (Exception e) {
                Log.e(TAG,e.toString());
               	mInfo.setText(getString(R.string.CannotfindCamera).toString());
            	 timeout_handler.postDelayed(timeout_exit, 2000);
            }
    }

    @Override
    	public boolean dispatchKeyEvent(KeyEvent event){

       boolean handled = true;
       switch (event.getKeyCode()) {
	   // MENU falls through to the shared break, so it is swallowed like the keys below it.
	   case KeyEvent.KEYCODE_MENU:

	   case KeyEvent.KEYCODE_HOME:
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
	   case KeyEvent.KEYCODE_HEADSETHOOK:
	   case KeyEvent.KEYCODE_FOCUS:
	   case KeyEvent.KEYCODE_BACK:
	   case KeyEvent.KEYCODE_SEARCH:
		   break;
	   default:
		   handled = super.dispatchKeyEvent(event);
		   break;
       }
       return handled;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "FrontCamera onActivityResult requestCode=" + requestCode + ", resultCode=" +  resultCode);
		switch (requestCode) {
			case CAMERA:
				{
					if (resultCode == 1) {
						destroy(1);
					} else if (resultCode == -1) {
						destroy(-1);
					} else if (resultCode == 2) {
						destroy(2);
					} else {
						// For example resultCode 0 (Activity.RESULT_CANCELED) shows Fail and
						// finishes with -1 two seconds later.
						mInfo.setText(getString(R.string.Fail).toString());
					    timeout_handler.postDelayed(timeout_exit, 2000);
					}
				}
				break;
			default:
				break;
		}
	}
}
