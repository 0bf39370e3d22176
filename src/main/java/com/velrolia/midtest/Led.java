/*
 * Runs a blink test on the blue LED through the sysfs brightness files of the red, green and blue
 * LEDs, then restores what they held before. onCreate opens a reader and a writer per file and
 * reads the current brightness. If that works, a self-reposting runnable on the main-thread
 * Handler sets the LEDs every 300 ms. Every exit, whether a button, Home or onDestroy, goes
 * through releaseLeds, which stops the runnable, writes the saved values back and closes the
 * streams. The static readValue parser is shared with the three-colour screen.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

public class Led extends Activity {
	static final String TAG = "Midtest";
    private FileReader mGreenReader = null;
    private FileWriter mGreenWriter = null;
    private FileReader mRedReader = null;
    private FileWriter mRedWriter = null;
    private FileReader mBlueReader = null;
    private FileWriter mBlueWriter = null;
    private final String  greenfileName ="/sys/class/leds/green/brightness";
    private final String  redfileName ="/sys/class/leds/red/brightness";  
    private final String  bluefileName ="/sys/class/leds/blue/brightness";
    
    private TextView mTextView;   
    private TextView mtv;   		//xml文本框对象
	private int mRedvalue;
	private int mGreenvalue;
	private int mBluevalue;
	/**
	 * Set only after the files opened and blinking started; Home is ignored while it is false.
	 */
	private boolean mInitOver;
	/**
	 * Guards releaseLeds so the restore and close run once, even though destroy and onDestroy both
	 * call it.
	 */
	private boolean mReleased;
	/**
	 * Static, so the blink phase carries into a later instance in the same process; onCreate here
	 * does not reset it.
	 */
	private static int mCount = 0;
	
	private Handler handler = new Handler();
	private Runnable ledblink = new Runnable(){

		@Override
		public void run() {
			FlashLedMethod();	
			// Reposting itself keeps the blink going every 300 ms until releaseLeds removes it
			// from the handler.
			handler.postDelayed(ledblink, 300); 
		}		
	};
	
	/**
	 * Opens a reader and a writer per colour, then saves the brightness of each file. Any
	 * IOException returns false at once. Streams opened before it stay in the fields and are
	 * closed by destroy.
	 */
	boolean prepareFileAccess(){
		try {
			mGreenReader = new FileReader(greenfileName);
			mGreenWriter = new FileWriter(greenfileName);		
			
			mRedReader = new FileReader(redfileName);
			mRedWriter = new FileWriter(redfileName);		
			
			mBlueReader = new FileReader(bluefileName);
			mBlueWriter = new FileWriter(bluefileName);		
			
			// The leading digits of each file are parsed into the saved brightness.
			mRedvalue = readValue(mRedReader);
			mGreenvalue = readValue(mGreenReader);
			mBluevalue = readValue(mBlueReader);
			Log.d(TAG, "red value = " + mRedvalue +"  Green value = " + mGreenvalue +"  Blue value = " + mBluevalue+ "\n");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * Writes each saved brightness back. A failure on one colour still lets the others run.
	 */
	private void RestoreLedValue(){
		if(mGreenWriter != null){
			try {
				mGreenWriter.write(Integer.toString(mGreenvalue));
				mGreenWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} 
		
		if(mRedWriter != null){
			try {
				mRedWriter.write(Integer.toString(mRedvalue));
				mRedWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		if(mBlueWriter!= null){
			try {
				mBlueWriter.write(Integer.toString(mBluevalue));
				mBlueWriter.flush();				
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}		
	}
	
	private void RedLedControl(boolean mEnable){
		try {
			if(mRedWriter != null){
				if(mEnable){
					// Writer.write(int) emits one character: 49 is '1' and 48 below is '0'. The
					// flush pushes it to the file at once.
					mRedWriter.write(49);
				}else {
					mRedWriter.write(48);
				}	
				mRedWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	private void GreenLedControl(boolean mEnable){
		try {
			if(mGreenWriter != null){
				if(mEnable){
					mGreenWriter.write(49);
				}else {
					mGreenWriter.write(48);
				}	
				mGreenWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
	}
	
	private void BlueLedControl(boolean mEnable){
		try {
			if(mBlueWriter != null){
				if(mEnable){
					mBlueWriter.write(49);
				}else {
					mBlueWriter.write(48);
				}	
				mBlueWriter.flush();
			}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }				
	}
	
	/**
	 * Alternates two patterns per 300 ms tick: all off, then blue alone on, so blue blinks with a
	 * 600 ms period. mCount wraps after 1. Any other value goes through the default, becomes -1
	 * and then 0 after the increment.
	 */
	private void FlashLedMethod(){		
		switch (mCount){
			case 0:
				RedLedControl(false);
				GreenLedControl(false);
				BlueLedControl(false);
				break;
				
			case 1:
				RedLedControl(false);
				GreenLedControl(false);
				BlueLedControl(true);
				break;
				
			default:
					mCount = -1;
				break;
		}
		
		mCount ++;
		if(mCount > 1){
			mCount = 0;
		}
	}
		
	/**
	 * Parses the leading decimal digits and stops at the first non-digit or at end of stream,
	 * where read returns -1. For "255\n" the value goes 2, 25, 255. Empty content or a leading
	 * non-digit gives 0. More digits than an int holds wrap around silently. The reader is left
	 * past the consumed characters.
	 */
	static int readValue(FileReader reader) throws IOException {
		int value = 0;
		int c;
		while((c = reader.read()) >= '0' && c <= '9'){
			value = value * 10 + (c - '0');
		}
		return value;
	}

	private void releaseLeds(){
		if(mReleased){
			return;
		}
		mReleased = true;
		// The runnable is removed before the restore so no later tick can overwrite the saved
		// values.
		handler.removeCallbacks(ledblink);
		RestoreLedValue();
		// All six closes share one try block, so an IOException from one skips the closes after
		// it.
		try {
			if(mGreenReader != null){
			    mGreenReader.close();	
			}
			if(mGreenWriter != null){
			    mGreenWriter.close();
			}
			if(mRedReader != null){
			    mRedReader.close();	
			}
			if(mRedWriter != null){
			    mRedWriter.close();
			}
			if(mBlueReader != null){
			    mBlueReader.close();	
			}
			if(mBlueWriter != null){
			    mBlueWriter.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void destroy(int Resid){
		// Releasing before finish puts the LEDs back to their saved values as soon as the verdict
		// is given.
		releaseLeds();
    	Intent mIntent = new Intent();    
        setResult(Resid, mIntent); 
        finish();
    }

    View.OnClickListener listener = new View.OnClickListener() { 
        
        @Override 
        public void onClick(View v) { 
         destroy(1);
        } 
    }; 
     
    //finish current activity 
    View.OnClickListener listener2 = new View.OnClickListener() { 
        
        @Override 
        public void onClick(View v) { 
            destroy(-1);
        } 
    };   
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);  
		
		mTextView = (TextView) findViewById(R.id.test);   
	    mtv = (TextView) findViewById(R.id.testinfo); 
	    mTextView.setText((this.getString(R.string.ledtest)).toString());    
		mTextView.setTextColor(Color.RED);  
		mtv.setText((this.getString(R.string.ledblink)).toString());	
		Button local_ok_button = (Button)this.findViewById(R.id.ok_button); 
	    Button local_error_button = (Button)this.findViewById(R.id.error_button); 
	    local_ok_button.setOnClickListener(listener);  
        local_error_button.setOnClickListener(listener2); 
		// On failure the open-fail text replaces the title and no blinking starts; the buttons
		// still report a result.
		if(prepareFileAccess()== false){
			Log.e(TAG, "can't access file\n");
			mTextView.setText((this.getString(R.string.openfail)).toString());
		}else{
			handler.postDelayed(ledblink, 300);
			mInitOver = true;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Nothing pauses the blink here; it keeps running while the activity is in the background
		// until releaseLeds runs.
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// The mReleased guard makes this a no-op when destroy already ran.
		releaseLeds();
		super.onDestroy();
	}

	@Override 
    public boolean dispatchKeyEvent(KeyEvent event) { 
            // Listed keys are consumed with no action, Back included. Home acts only on ACTION_UP
            // after setup succeeded, and it ends the test with result 2. Other keys go to the
            // superclass.
            switch(event.getKeyCode()) { 
            
            
            case KeyEvent.KEYCODE_MENU: 
                break; 
            case KeyEvent.KEYCODE_VOLUME_UP: 
                break; 
            case KeyEvent.KEYCODE_VOLUME_DOWN: 
                break;
            case KeyEvent.KEYCODE_HOME: 
	        		if(event.getAction() == KeyEvent.ACTION_UP){
	        			if(mInitOver){
	        				destroy(2);
	        			}	
	        		} 
	            break;
	            
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_DPAD_UP: 
                break; 
            case KeyEvent.KEYCODE_DPAD_RIGHT: 
          	  break; 
            case KeyEvent.KEYCODE_DPAD_DOWN: 
              	break; 
            case KeyEvent.KEYCODE_DPAD_LEFT: 
              	break; 
            case KeyEvent.KEYCODE_DPAD_CENTER: 
              	break; 
          	
            case KeyEvent.KEYCODE_BACK: 
                break; 

            case KeyEvent.KEYCODE_CALL: 
                break; 
            case KeyEvent.KEYCODE_POWER: 
                break; 
            case KeyEvent.KEYCODE_ENDCALL: 
                break; 
            case KeyEvent.KEYCODE_CAMERA: 
                break; 
            case KeyEvent.KEYCODE_ENTER: 
                break; 
            case KeyEvent.KEYCODE_HEADSETHOOK: 
                break; 
            case KeyEvent.KEYCODE_FOCUS: 
                break; 
            default: return   super.dispatchKeyEvent(event); 
            } 
            return true; 
    } 
	
	

}
