/*
 * Runs a long burn-in loop that launches test screens one at a time. onCreate takes a full wake
 * lock, sets the window manager test flag, saves the user brightness and sets the backlight to
 * 100. It then starts task, which launches each step with its index as the request code. The loop
 * moves to the next step after a 10 s timeout, or sooner when that step returns a result. The step
 * list depends on LCT_HARDWARE_PLATFORM: "aw551_pcb" wraps after six launches, other platforms
 * after seven. After 12 hours, exit sets mTestOver; the next run of task closes the current step,
 * and Destroy() restores the settings before finishing. A screen that is off at any step also ends
 * the run.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;

public class BurnTest extends Activity{
    private final String TAG="BurnTest";
    /**
     * Index of the next step. The step on screen was launched with request code mTestCount - 1. It
     * is static, so it outlives instances and is reset in onCreate.
     */
    private static int mTestCount=0;
    /**
     * User brightness saved in onCreate and restored by Destroy(); -1 means it could not be read.
     */
    static int mBrightness;
    AudioManager am;
    PowerManager mPM;
    PowerManager.WakeLock mWakeLock = null;
    IWindowManager mWm;
    private final int TIMEOUT=10000;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int.
     */
    private final int TEST_TIME=12*60*60*1000;
    private static boolean mTestOver=false;
    private Handler handler = new Handler();
    // Cycles through the test activities until the total test time is over.
    private Runnable task  = new Runnable(){
        @Override
            public void run() {
            // Both the timeout and onActivityResult post task, so pending copies are removed to
            // keep a single run scheduled.
            handler.removeCallbacks(task);
	if(mTestOver == false && !isFinishing())
	{
	Log.d(TAG, "this is mTestOver = "+mTestOver+"pcb="+android.os.Build.LCT_HARDWARE_PLATFORM);
	if(android.os.Build.LCT_HARDWARE_PLATFORM.equals("aw551_pcb"))
	{
                switch(mTestCount) 
                {
		case 0:
                     getScreenOn();
                     // getScreenOn() may already have finished this activity; in that case no
                     // further step is launched.
                     if (isFinishing()) break;
                     Intent in0 = new Intent(BurnTest.this,Lcd5Color.class);
                     BurnTest.this.startActivityForResult(in0, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;
		case 1:                                    
                     getScreenOn();
                     if (isFinishing()) break;
                     // Closes the previous step by its request code if it is still open, before
                     // the next one starts.
                     finishActivity(mTestCount - 1);
                     Intent in1 = new Intent(BurnTest.this,FieldMotor.class);
                     BurnTest.this.startActivityForResult(in1, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;
                case 2:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in2 = new Intent(BurnTest.this,MicRecLoopBack.class);
                     BurnTest.this.startActivityForResult(in2, mTestCount);
                     mTestCount++;
		         handler.postDelayed(task,TIMEOUT);
                     break;
                case 3:                                    
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in3 = new Intent(BurnTest.this,FieldSpeaker.class);
                     BurnTest.this.startActivityForResult(in3, mTestCount);
                     mTestCount++;
                        handler.postDelayed(task,TIMEOUT);
                     break;
                case 4:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in4 = new Intent(BurnTest.this,Receive.class);
                     BurnTest.this.startActivityForResult(in4, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;
                case 5:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     // The camera step is an implicit intent with the extra "camera" = "back".
                     Intent intent2 = new Intent("android.media.action.PROJECT_MODE_CAPTURE");
                                             Bundle bundle = new Bundle();
                                             bundle.putString("camera", "back");
                                             intent2.putExtras(bundle);
                     BurnTest.this.startActivityForResult(intent2, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);                    
                     break;
                case 6:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     // Closes the camera step, resets the index and restarts the cycle after 100
                     // ms. The steps run 0 to 5, then 6 wraps to 0.
                     mTestCount=0;
                     handler.postDelayed(task,100);                    
                     break;
               default:                               
                     break;
                }
	}
	else
	{
	switch(mTestCount) 
            {
		case 0:
                     getScreenOn();
                     if (isFinishing()) break;
                     Intent in0 = new Intent(BurnTest.this,Lcd5Color.class);
                     BurnTest.this.startActivityForResult(in0, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;
		case 1:                                    
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
			// Other platforms add the keyboard light step here, so the camera step becomes 6 and 7
			// wraps.
			Intent inmotor = new Intent(BurnTest.this,FieldKeyboardLight.class);
                     BurnTest.this.startActivityForResult(inmotor, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;	
		case 2:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in1 = new Intent(BurnTest.this,FieldMotor.class);
                     BurnTest.this.startActivityForResult(in1, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;
        case 3:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in2 = new Intent(BurnTest.this,MicRecLoopBack.class);
                     BurnTest.this.startActivityForResult(in2, mTestCount);
                     mTestCount++;
		         handler.postDelayed(task,TIMEOUT);
                     break;
        case 4:                                    
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in3 = new Intent(BurnTest.this,FieldSpeaker.class);
                     BurnTest.this.startActivityForResult(in3, mTestCount);
                     mTestCount++;
                        handler.postDelayed(task,TIMEOUT);
                     break;
        case 5:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent in4 = new Intent(BurnTest.this,Receive.class);
                     BurnTest.this.startActivityForResult(in4, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);
                     break;
        case 6:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     Intent intent2 = new Intent("android.media.action.PROJECT_MODE_CAPTURE");
                                             Bundle bundle = new Bundle();
                                             bundle.putString("camera", "back");
                                             intent2.putExtras(bundle);
                     BurnTest.this.startActivityForResult(intent2, mTestCount);
                     mTestCount++;
                     handler.postDelayed(task,TIMEOUT);                    
                     break;
		case 7:
                     getScreenOn();
                     if (isFinishing()) break;
                     finishActivity(mTestCount - 1);
                     mTestCount=0;
                     handler.postDelayed(task,100);                    
                     break;
               // Any other index posts nothing, so the cycle stops.
               default:                               
                     break;
                }
	}
	
	}else{
	Log.d(TAG, "this is Time Over and exit");
		// Closes the step still running, restores the settings through Destroy() and ends the
		// activity.
		finishActivity(mTestCount - 1);
		Destroy();
		finish();
	}
      }
    };
    /**
     * Separate handler for the deadline. exit only sets the flag, so the loop stops at its next
     * run, up to TIMEOUT later.
     */
    private Handler TestOver = new Handler();
    private Runnable exit = new Runnable(){
            @Override
            public void run(){
			Log.d(TAG, "this is Time Over");
			mTestOver=true;
                    }
    };

    /**
     * This does not turn the screen on. If the screen is on, it resets the backlight to 100 for
     * each step. If the screen is off, or any call throws, it closes the current step and ends the
     * test.
     */
    private void getScreenOn(){     
        try{
           boolean temp = mPM.isScreenOn();
           if(temp) {
                mPM.setBacklightBrightness(100);
           }
           else {
           Log.d("Vance", "Vance screen is off then exit");
           finishActivity(mTestCount - 1);
           Destroy();
           finish();
           }        
        } catch(Exception e) {
            Log.e("Vance" , "Error: setScreenOn--"+e.toString());
           finishActivity(mTestCount - 1);
           Destroy();
           finish();
        }
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "Vance onActivityResult");  
        // Only the result of the current step counts. For example, step 2 is sent with code 2,
        // leaving mTestCount at 3, so a result with code 2 advances. Late results from steps
        // already closed by the timeout are ignored. The 1 ms post replaces the pending 10 s
        // timeout.
        if(((mTestCount - 1) == requestCode) && (!mTestOver)) { 
            Log.d(TAG, "Vance onActivityResult is valid"); 
           handler.removeCallbacks(task); 
           handler.postDelayed(task, 1); 
        } 
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Keeps the screen fully on for the whole run; Destroy() releases it.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        if(mWakeLock.isHeld()) {
            Log.d("Vance", "Vance wakelock isheld");      
        } 
        boolean temp = mPM.isScreenOn();
        if(!temp) {
            Log.d("Vance", "Vance screen is off then exit");      
            // finish() does not return early, so the setup below still runs, and onDestroy undoes
            // it through Destroy().
            finish(); 
        }        
        // The window manager is reached through ServiceManager; a failure to set the flag is only
        // logged.
        mWm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            mWm.setTestFlag(true);
            Log.d(TAG, "set test flag");
        } catch (SecurityException ex) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

      try {
           // The saved value is restored later; -1 marks a failed read so that Destroy() skips it.
           mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
           Log.e(TAG, "brightness : "+mBrightness);
       } catch (Exception e) {
           mBrightness = -1;
           Log.e(TAG, e.toString());
       }
       mPM.setBacklightBrightness(100);
       mPM.setButtonLight(false);
       // The static counter and flag keep their values from earlier runs, so they are reset before
       // the first step.
       mTestCount=0;
 	mTestOver=false;
       handler.postDelayed(task,100);
	   // The 12-hour deadline runs on its own handler, apart from the step loop.
	   TestOver.postDelayed(exit,TEST_TIME);
	   Log.d(TAG, "this is onCreate over");
    }
    /**
     * Can run several times, from getScreenOn(), from the deadline branch and from onDestroy. The
     * wake lock is nulled after release so it is released only once, and removing callbacks again
     * has no effect.
     */
    private void Destroy(){
	Log.d(TAG, "this is Destory");
        TestOver.removeCallbacks(exit);
        handler.removeCallbacks(task);
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null; 
        }
        try {
            mWm.setTestFlag(false);
        } catch (SecurityException ex) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }
        try {
            // Brightness is restored only if it was read successfully.
            if (mBrightness != -1) {
                               mPM.setBacklightBrightness(mBrightness);
                       }
	    mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

	@Override
	protected void onDestroy(){
		Destroy();
		super.onDestroy();
	}

	/**
	 * Swallows the listed keys, HOME and POWER included, so the user cannot leave the test with
	 * them.
	 */
	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event){
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return true;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}
}
