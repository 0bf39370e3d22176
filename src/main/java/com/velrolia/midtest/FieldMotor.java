/*
 * Runs the vibrator in a repeating pattern while the screen is in the foreground and cancels it on
 * pause or destroy; the exit button only finishes the activity.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FieldMotor extends Activity {  
	static final String TAG     = "Midtest";
    private  TextView   mTextView;
    /**
     * Fetched in onCreate, which runs before onResume, onPause and onDestroy use it.
     */
    Vibrator            mVibrator;

    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fieldmotor);
        mTextView = (TextView) findViewById(R.id.main_textview);
        Button local_exit_button;
		local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }  
     
    View.OnClickListener listener=new View.OnClickListener()  //Exit button listener
    {   @Override
		public void onClick(View v) {
    		destroy_2();
		}};
    
    private void destroy_2() {
    	finish();
    }
    
    @Override
    protected void onResume() {
         super.onResume();
         // Entries alternate off and on times in ms: wait 100, vibrate 300, pause 150, vibrate
         // 400. Repeat index 1 loops from the 300 entry, so the 100 ms wait happens once per
         // resume.
         mVibrator.vibrate( new long[]{100, 300, 150, 400},1);
    }

    @Override
   protected void onPause() {
        // Cancelling on pause stops the repeating pattern, which would otherwise go on after the
        // screen is left; onResume starts it again.
        mVibrator.cancel();     //关闭震动
        super.onPause();

    }   
    
    @Override
    protected void onDestroy() {
    	Log.d("FieldMotor", "Macle  onDestroy");
        mVibrator.cancel();
        super.onDestroy();
   } 
 
    
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listed keys return true without reaching super, so Back and the others do not close
        // the activity.
        switch (event.getKeyCode()) {
        // These keys are consumed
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
        	break;
        default: 
        	return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
