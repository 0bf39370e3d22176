/*
 * Cycles the red, green and blue LEDs through all off, red, green and blue every 300 ms by writing
 * to their sysfs brightness files, then puts back the brightness they had at startup. onCreate
 * opens a reader and a writer for each LED and saves the current values. Only if every open and
 * read succeeds does it post the repeating task, which calls FlashLedMethod; that method uses the
 * static mCount step to choose which writer gets '1'. releaseLeds, reached from the exit button or
 * from onDestroy, stops the task, writes the saved values back and closes the six streams.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FieldLED extends Activity { 
	static final String TAG     = "Midtest";
	private  TextView   mTextView;
	/**
	 * Each reader is used once to save the starting brightness, and each writer is used for every
	 * later write. A stream stays null when an earlier open throws, and the null checks below then
	 * skip it.
	 */
	private  FileReader mGreenReader = null;
    private  FileWriter mGreenWriter = null;
    private  FileReader mRedReader   = null;
    private  FileWriter mRedWriter   = null;
    private  FileReader mBlueReader  = null;
    private  FileWriter mBlueWriter  = null;

	/**
	 * Brightness saved before flashing starts and written back by RestoreLedValue.
	 */
	private  int        mRedvalue;
	private  int        mGreenvalue;
	private  int        mBluevalue;
	/**
	 * Set by the first releaseLeds call so that stopping, restoring and closing run once, even
	 * though the exit path and onDestroy both call it.
	 */
	private  boolean    mReleased = false;
	 
    // Paths for controlling the LEDs
	private  final String greenfileName="/sys/class/leds/green/brightness";
	private  final String redfileName="/sys/class/leds/red/brightness";
	private  final String bluefileName="/sys/class/leds/blue/brightness";

	/**
	 * Step of the flash cycle, 0 to 3. It is static, so it outlives the activity instance, and
	 * onCreate resets it before posting the task.
	 */
	private static int         mCount=0;

	/**
	 * Created during field initialisation on the main thread, so the task runs on the UI thread's
	 * looper.
	 */
	private Handler handler = new Handler();  
//  Runnable realizes the work of flashing LED and then
//  posting itself to be run again after a specified amount of time.
    private Runnable task = new Runnable() {  
           public void run() { 
        	   FlashLedMethod();	//Interval 300ms
        	   // Reposting keeps the cycle running until destroy_2 or onDestroy removes the callback.
        	   handler.postDelayed(task, 300); //周期性的执行同样的任务
           }  
    };

   @Override  
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fieldled);
        mTextView = (TextView) findViewById(R.id.main_textview);
        Button local_exit_button;
		local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);

		// Open all file that use to store LEDs' value
        if (!prepareFileAccess())
        {
        	// Can't access file;
        	Log.e(TAG,"can't access file\n");
        }
        else
        {
			mCount = 0;
			// Flashing starts only after the saved values are read, so the restore writes back the
			// pre-test brightness; the first step fires 300 ms from now.
			handler.postDelayed(task, 300); // Begin to flash LEDs
        }
    }
   
    /**
     * Returns false on the first IOException. Streams opened before the failure stay open until
     * releaseLeds closes them, and the saved values keep their defaults.
     */
    boolean prepareFileAccess() {
        try {  
        	
            mGreenReader = new FileReader(greenfileName);
            mGreenWriter = new FileWriter(greenfileName);
                               
            mRedReader = new FileReader(redfileName);
            mRedWriter = new FileWriter(redfileName);

            mBlueReader = new FileReader(bluefileName);
            mBlueWriter = new FileWriter(bluefileName);
            
            //--------------Store the current LEDs' value----------------------//
            mRedvalue = Led.readValue(mRedReader);
            // The leading digits are parsed into the number, and RestoreLedValue writes it back
            // as text.
            mGreenvalue = Led.readValue(mGreenReader);
            mBluevalue = Led.readValue(mBlueReader);
            Log.d(TAG,"red value = "+mRedvalue+"  Green value = "+mGreenvalue+"  Blue value = "+mBluevalue+"\n");

        } catch (IOException e) {  
            e.printStackTrace();  
            return false;  
        }  
        return true;  
    }  

    /**
     * Writes each saved value as decimal text, e.g. 255 becomes "255". Each writer has its own
     * try, so one failing write does not stop the other two.
     */
    private void RestoreLedValue()
	{
    	if (mGreenWriter != null)  
        {  
            try {  
            	mGreenWriter.write(String.valueOf(mGreenvalue));  
            	mGreenWriter.flush();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }
    	
        if (mRedWriter != null)  
        {  
            try {  
            	mRedWriter.write(String.valueOf(mRedvalue));  
            	mRedWriter.flush();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        } 
        if (mBlueWriter != null)  
        {  
            try {  
            	mBlueWriter.write(String.valueOf(mBluevalue));  
            	mBlueWriter.flush();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }
	} 
    
    /**
     * Writes a single character, '1' for on or '0' for off, and flushes at once so the change
     * reaches the file within this step. A null writer makes the call do nothing.
     */
    private void RedLedControl(boolean flag)
	{
		if (mRedWriter != null)  
        {  
	        try {  
	        	if (flag)
	        		mRedWriter.write('1');
	        	else
	        		mRedWriter.write('0');
	        	mRedWriter.flush();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } 
        }  
	} 
    
    /**
     * Same as RedLedControl, for the green writer.
     */
    private void GreenLedControl(boolean flag)
	{
		if (mGreenWriter != null)  
        {  
	        try {  
	        	if (flag)
	        		mGreenWriter.write('1');
	        	else
	        		mGreenWriter.write('0');
	        	mGreenWriter.flush();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } 
        }  
	} 
    
    /**
     * Same as RedLedControl, for the blue writer.
     */
    private void BlueLedControl(boolean flag)
	{
		if (mBlueWriter != null)  
        {  
	        try {  
	        	if (flag)
	        		mBlueWriter.write('1');
	        	else
	        		mBlueWriter.write('0');
	        	mBlueWriter.flush();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } 
        }  
	} 

    /**
     * Trace from mCount 0: step 0 turns all off, then red, green and blue. After step 3 the
     * increment gives 4, which wraps to 0, so a full cycle is four ticks, 1200 ms.
     */
    private void FlashLedMethod() {   
       	switch (mCount)
    	{
    		case 0: RedLedControl(false); GreenLedControl(false); BlueLedControl(false); break;
    		case 1: RedLedControl(true); GreenLedControl(false); BlueLedControl(false); break; //Red LED on first
    		case 2: RedLedControl(false); GreenLedControl(true); BlueLedControl(false); break; //Green LED on second
    		case 3: RedLedControl(false); GreenLedControl(false); BlueLedControl(true); break; //Blue LED on third
    		// An out-of-range count becomes -1, so the increment below makes it 0 and the next
    		// tick restarts at all off.
    		default: mCount=-1;break;
    	}
        mCount++; 
    	if (mCount > 3)
    	{
    		mCount = 0;
    	}
    }
     
    View.OnClickListener listener=new View.OnClickListener()  //Exit button listener
    {   @Override
		public void onClick(View v) {  
    		destroy_2();
		}};
    
    private void releaseLeds() {
    	if (mReleased) {
    		return;
    	}
    	mReleased = true;
    	// The task is removed before restoring so that a pending flash step cannot overwrite the
    	// restored brightness.
    	handler.removeCallbacks(task);
    	RestoreLedValue();

    	try{
    		  if (mGreenReader != null) mGreenReader.close(); 
    		  if (mGreenWriter != null) mGreenWriter.close(); 
    		  if (mRedReader != null) mRedReader.close();
    		  if (mRedWriter != null) mRedWriter.close();
    		  if (mBlueReader != null) mBlueReader.close();
    		  if (mBlueWriter != null) mBlueWriter.close();
        }  
        catch (IOException e) {  
        e.printStackTrace();  
        }  
    }

    /**
     * releaseLeds runs here and again from onDestroy after finish; the mReleased flag makes the
     * second call return at once.
     */
    private void destroy_2() {
    	releaseLeds();
    	finish();
    }

    @Override
    protected void onDestroy() {
    	// Stop, restore and close here too when the activity goes without the exit button.
    	releaseLeds();
    	super.onDestroy();
    }

   @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listed keys return true without reaching super, so their default handling, such as
        // Back closing the activity, never runs.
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
