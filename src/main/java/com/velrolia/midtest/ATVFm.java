/*
 * Runs an FM radio check as one step of a test sequence and passes its outcome back to the caller.
 * onCreate sets the system property persist.sys.fm to a fixed value and starts an external FM test
 * activity for a result. onActivityResult forwards result 1, -1 or 2 through destroy, and puts
 * back the property value read when the instance was created. The ok and error buttons let the
 * operator end the step by hand with 1 or -1. Home ends it with 2, while most other hardware keys
 * are swallowed.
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

public class ATVFm extends Activity{

    private final String TAG = "Midtest-ATVFm";
    private TextView info = null;
    /**
     * Request code for the external activity; onActivityResult ignores results that carry any
     * other code.
     */
    private final int FM_APP = 10002;
    /**
     * Delay in milliseconds before timeout_exit runs, so an unrecognised result turns into a
     * failure one second later.
     */
    private final int TIME_EXIT = 1000;
    /**
     * Read once at construction, before onCreate overwrites the property, so the value can be put
     * back after the FM activity is done.
     */
    private String origin_fm = SystemProperties.get("persist.sys.fm");

    /**
     * Every exit path goes through here: it sets the result code with an empty intent and
     * finishes, so the caller sees 1, -1 or 2.
     */
    private void destroy( int res ) {
        Intent mIntent = new Intent();
        setResult( res, mIntent ) ;
        finish();
    }

    // Reports failure when the FM test returns an unknown result
    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            destroy( (int)-1);
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick( View v ) {
            destroy( (int) 1 );
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick( View v ) {
            destroy( (int) -1 );
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm);

        Button local_ok_button = ( Button ) findViewById( R.id.ok_button );
        Button local_error_button = ( Button ) findViewById( R.id.error_button );
        info = ( TextView ) findViewById( R.id.info );
        local_ok_button.setOnClickListener( listener );
        local_error_button.setOnClickListener( listener2 );

        // Set before the FM activity is started so that activity runs with this value.
        SystemProperties.set("persist.sys.fm", "nmi600");

        try {
            Intent  in = new Intent( "com.longcheer.fmradio.FmMidTest" );
            startActivityForResult(in, FM_APP );
        }catch(Exception e){
            Log.e(TAG, e.toString());
            info.setText("" + getString(R.string.CannotFindFM));
            SystemProperties.set("persist.sys.fm", origin_fm);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FM_APP) {
            Log.d(TAG,""+resultCode);
            if (resultCode == 1) {
                destroy ( (int) 1 );
            } else if ( resultCode == -1 ) {
                destroy ( (int) -1 );
            } else if ( resultCode == 2 ) {
                destroy ( (int) 2 );
            }else {
                // For example, resultCode 0 from a cancelled FM activity lands here and is
                // reported as -1 after TIME_EXIT.
                timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
            }
            // Runs for every result with the FM_APP code, including the delayed-failure case.
            SystemProperties.set("persist.sys.fm", origin_fm);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Listed keys return true without reaching super, so they are swallowed. Home is consumed
        // on both down and up but only the up event ends the step with 2. Other keys go through
        // normal dispatch.
        boolean ret = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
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
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;

            case KeyEvent.KEYCODE_HOME:
                if ( event.getAction() == KeyEvent.ACTION_UP ) {
                    destroy((int)2);
                }
                break;

            default:
                ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

}
