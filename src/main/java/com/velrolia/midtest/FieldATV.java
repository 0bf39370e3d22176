/*
 * Opens an external screen through an implicit intent with a fixed action, and closes as soon as
 * that screen returns any result. When no activity handles the intent, it shows a message and
 * closes itself after 2 seconds; both buttons close at once. No result code is set here, so the
 * caller receives the default RESULT_CANCELED.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FieldATV extends Activity {

    private final String TAG="Midtest-FieldATV";

    private TextView info=null;

    /**
     * Request code matched in onActivityResult. Results for any other request code are ignored.
     */
    private final int ATV_NUM=10000;
    /**
     * Delay in milliseconds before task closes the screen when the target activity is missing.
     */
    private final int TIME_EXIT=2000;
    // for cannot find atv
    private Handler timeout_handler=new Handler();
    private Runnable task = new Runnable() 
    {
        @Override
        public void run()
        {
        	Log.d(TAG, "run--2 seconds exit,return fail");
        	destroy_2();
        }
    };
    
    View.OnClickListener listener=new View.OnClickListener(){

        @Override
        public void onClick(View v)
        {
            destroy_2();
        }
        
    };
    
    View.OnClickListener listener2=new View.OnClickListener(){

        @Override
        public void onClick(View v)
        {
            destroy_2();
        }
        
    };

    private void destroy_2()
    {
        // Removing the pending task keeps it from calling finish again after a button or a result
        // has already closed the screen.
        timeout_handler.removeCallbacks(task);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.atv);
        Button okButton = (Button) findViewById(R.id.ok_button);
        Button errorButton = (Button) findViewById(R.id.error_button);
        info=(TextView)findViewById(R.id.info);
        
        okButton.setOnClickListener(listener);
        errorButton.setOnClickListener(listener2);

       try
       {
            Intent in=new Intent("com.longcheer.atv.ATV");
        
            // startActivityForResult throws ActivityNotFoundException when nothing handles the
            // action. The catch turns that into the message and a delayed exit.
            startActivityForResult(in, ATV_NUM);
        }
        catch(Exception e)
        {
            Log.e("Midtest-ATV",e.toString());

            info.setText(getString(R.string.CannotFindAtv).toString());
            timeout_handler.postDelayed(task, TIME_EXIT);
        }
    }


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==ATV_NUM)
        {
            // resultCode is only logged, so success and failure end the same way.
            Log.d(TAG,""+resultCode);
            destroy_2();
        }
   }

   
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // HOME, BACK and the other listed keys are consumed, so they cannot leave this screen.
        // Keys not listed get default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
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
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
