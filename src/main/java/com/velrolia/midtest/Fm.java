/*
 * Hands the FM radio check to an outside test activity. onCreate sets the persist.sys.fm property
 * to qn8035 and starts one of two FM test actions for a result, and onActivityResult passes
 * results 1, -1 and 2 straight back to its own caller. Any other result shows Fail and finishes
 * with -1 one second later. The property value read when the instance was built is written back
 * once a result arrives, or at once when neither action can be started.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Fm extends Activity {

    private final String TAG = "Midtest-Fm";
    private TextView info = null;
    private final int FM_APP = 10001;
    
    /**
     * Read when the instance is constructed, before onCreate changes the property, so it holds the
     * value to restore.
     */
    private String origin_fm = SystemProperties.get("persist.sys.fm");

	private final int TIME_EXIT =1000;
	  private Handler timeout_handler = new Handler();
	  /**
	   * Posted only from the unexpected-result branch, TIME_EXIT ms (1000) later.
	   */
	  private Runnable timeout_exit = new Runnable() {

	    public void run() {
	      Log.d(TAG, "run--20seconds exit,return fail");
	      destroy(-1);
	    }
	  };

    private void destroy(int result) {
        Intent mIntent = new Intent();     
        setResult(result, mIntent);     
        finish();     
    }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm);
        Button okButton = (Button)findViewById(R.id.ok_button);
        Button errorButton = (Button)findViewById(R.id.error_button);
        info = (TextView)findViewById(R.id.info);

        okButton.setOnClickListener(listener);
        errorButton.setOnClickListener(listener2);

        // try the MediaTek FM test first, then the alternative radio app
        try {
        	SystemProperties.set("persist.sys.fm", "qn8035");
            Intent in = new Intent("com.mediatek.FMRadio.FmMidTest");
		    // startActivityForResult throws ActivityNotFoundException when nothing handles the
		    // action, which moves on to the second action.
		    startActivityForResult(in, FM_APP);
        } catch (Exception e) {
        	Log.e(TAG,e.toString());
            try {
            	SystemProperties.set("persist.sys.fm", "qn8035");
	    		Intent in = new Intent("com.thunderst.radio.FmMidTest");
	            startActivityForResult(in, FM_APP);	                	
            } catch (Exception e2){
            	Log.e(TAG,e2.toString());  
            	// With neither action available, the property is put back here, since no result
            	// will arrive to restore it.
            	SystemProperties.set("persist.sys.fm", origin_fm);
				info.setText(getString(R.string.CannotFindFM).toString());
            }

	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FM_APP) {
			Log.d(TAG, "" + resultCode);
			if (resultCode == 1) {
				destroy(1);
			} else if (resultCode == -1) {
				destroy(-1);
			} else if (resultCode == 2) {
				destroy(2);
			} else {
				// Any other code lands here, for example 0 (Activity.RESULT_CANCELED) when the FM
				// test ends without setting a result.
				info.setText(getString(R.string.Fail).toString());
			      timeout_handler.postDelayed(timeout_exit,TIME_EXIT);
			}
			 // Restored after every FM_APP result, including those that already called finish,
			 // since finish does not stop the rest of this method.
			 SystemProperties.set("persist.sys.fm", origin_fm);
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
}
