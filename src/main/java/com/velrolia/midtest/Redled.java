/*
 * Red LED test: makes the red LED blink and lets the tester report whether it did. onCreate opens
 * a reader and a writer for each of the red, green and blue sysfs brightness files and saves their
 * current values. If that works, a Handler runnable calls FlashLedMethod every 300 ms, turning red
 * on and off while green and blue stay off. OK, error and (once blinking has started) Home end the
 * test through destroy with result 1, -1 or 2. destroy and onDestroy both call releaseLeds, which
 * stops the blinking, writes the saved brightness back and closes the files.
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

public class Redled extends Activity {
    static final String TAG = "Midtest";
       
    /**
     * Static, so the blink phase carries over between instances of this screen; a new instance may
     * start with the LED already due to turn on.
     */
    private static int mCount = 0;
    private TextView mTextView;
    private TextView mtv;
    /**
     * True only when file access succeeded and blinking started; Home ends the test only then.
     */
    private boolean mInitOver;
    /**
     * Guards releaseLeds so the restore and close happen once, even though destroy and onDestroy
     * both call it.
     */
    private boolean mReleased;
    
    /*Led file reader/writer*/
    private FileReader mGreenReader = null;
    private FileWriter mGreenWriter = null;
    
    private FileReader mRedReader = null;
    private FileWriter mRedWriter = null;
    
    private FileReader mBlueReader = null;
    private FileWriter mBlueWriter = null;
    
    /*Led brightness file name*/
    private final String greenfileName   = "/sys/class/leds/green/brightness";
    private final String redfileName     = "/sys/class/leds/red/brightness";
    private final String bluefileName    = "/sys/class/leds/blue/brightness";
    
    /*Led brightness value*/
    private int mRedvalue;
    private int mGreenvalue;
    private int mBluevalue;
    
    private Handler handler = new Handler();
    /**
     * The runnable reposts itself after each step, so a single post starts a loop with a 300 ms
     * period. Only removeCallbacks in releaseLeds stops that loop.
     */
    private Runnable ledblink =new Runnable(){    	
        public void run(){
			FlashLedMethod();
			handler.postDelayed(ledblink, 300);        	
        }
    };
    
    
    /*prepare file reader/writer of led */
	boolean prepareFileAccess() {
		boolean bStatus = true;
		try {
			// Any open or read that throws stops the sequence. Fields opened after that point stay
			// null, the method returns false, and the control and restore methods skip the null
			// writers.
			mGreenReader = new FileReader(greenfileName);
			mGreenWriter = new FileWriter(greenfileName);
			
			mRedReader = new FileReader(redfileName);
			mRedWriter = new FileWriter(redfileName);
			
			mBlueReader = new FileReader(bluefileName);
			mBlueWriter = new FileWriter(bluefileName);
			
			// The leading digits are parsed into the brightness; RestoreLedValue writes it back as
			// text.
			mRedvalue = Led.readValue(mRedReader);
			mGreenvalue = Led.readValue(mGreenReader);
			mBluevalue = Led.readValue(mBlueReader);
			Log.d(TAG,"red value = "+mRedvalue+"  Green value = "+mGreenvalue+"  Blue value = "+mBluevalue+"\n");
		} 
		catch (IOException ex) {
			bStatus = false;
			ex.printStackTrace();
		}
		return bStatus;
	}
	
	/*restore Led value to origin*/
	private void RestoreLedValue()
	{
		if(mGreenWriter != null){
	        try {
				// Writes the saved number as decimal text; for example, a value of 255 becomes the
				// characters "255".
				mGreenWriter.write(String.valueOf(mGreenvalue));
				mGreenWriter.flush();
			} 
	        catch (IOException e) {
				e.printStackTrace();
			}  
		}
		
		if(mRedWriter != null){
	        try {
				mRedWriter.write(String.valueOf(mRedvalue));
				mRedWriter.flush();
			} 
	        catch (IOException e) {
				e.printStackTrace();
			}  
		}
		
		if(mBlueWriter != null){
	        try {
				mBlueWriter.write(String.valueOf(mBluevalue));
				mBlueWriter.flush();
			} 
	        catch (IOException e) {
				e.printStackTrace();
			}  
		}
	}
	
	/*Set red equipment on or off*/
	private void RedLedControl(boolean bOn){
		if(mRedWriter==null) return;
		try {
				if (bOn)
				{
					// Writes the single character '1' (on) or '0' (off), then flushes so the
					// driver receives it at once.
					mRedWriter.write(0x31);
				}
				else
				{
					mRedWriter.write(0x30);
				}
				mRedWriter.flush();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

	}
	
	/*Set green equipment on or off*/
	private void GreenLedControl(boolean bOn){
		if(mGreenWriter==null) return;
		try {

			if (bOn)
			{
				mGreenWriter.write(0x31);
			}
			else
			{
				mGreenWriter.write(0x30);
			}
			mGreenWriter.flush();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}      
	}
	
	/*Set blue equipment on or off*/
	private void BlueLedControl(boolean bOn){
		if(mBlueWriter==null) return;
		try {
			if (bOn)
			{
				mBlueWriter.write(0x31);
			}
			else
			{
				mBlueWriter.write(0x30);
			}
			mBlueWriter.flush();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}  
	}
	
	/*Red Led change mode between off and on*/
	private void FlashLedMethod() {
		// mCount cycles 0, 1, 0, 1. At 0, all LEDs go off and the count becomes 1. At 1, red goes
		// on and the count becomes 2, which the check below wraps to 0. Any other value is reset
		// to -1 and then 0 without changing the LEDs.
		switch (mCount) {
		case 0:
			RedLedControl(false);
			GreenLedControl(false);
			BlueLedControl(false);
			break;
		case 1:
			RedLedControl(true);
			GreenLedControl(false);
			BlueLedControl(false);
			break;
		default:
			mCount = -1;
			break;
		}
		mCount++;
		if (mCount > 1) {
			mCount = 0;
		}
	}
    
	private void releaseLeds(){
		if(mReleased){
			return;
		}
		mReleased = true;
		// Blinking is stopped before the saved values are written, so no later tick overwrites the
		// restored brightness.
		handler.removeCallbacks(ledblink);
    	RestoreLedValue();   
		// If one close throws, the closes after it are skipped.
		try {
			if(mGreenReader != null) mGreenReader.close();
			if(mGreenWriter != null) mGreenWriter.close();
			if(mRedReader   != null)   mRedReader.close();
			if(mRedWriter   != null)   mRedWriter.close();
			if(mBlueReader  != null)  mBlueReader.close();
			if(mBlueWriter  != null)  mBlueWriter.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

    /*destroy active Class and set result = res*/
	private void destroy(int res) {
		releaseLeds();
    	Intent mIntent = new Intent();	
		setResult(res, mIntent);
		finish();
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led);
        mTextView = (TextView) findViewById(R.id.test);
        mtv = (TextView) findViewById(R.id.testinfo);
        mTextView.setText(getString(R.string.redledtest).toString());
        mTextView.setTextColor(Color.RED);
        mtv.setText(getString(R.string.redledblink).toString());
        Button local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // When the files cannot be opened, an error text is shown and no blinking starts;
        // mInitOver stays false.
        if(!prepareFileAccess())
		{
			Log.e(TAG, "can't access file\n");
			mTextView.setText(getString(R.string.openfail).toString());
		}
		else 
		{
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
		super.onPause();
	}
	
    @Override
    protected void onDestroy() {
    	releaseLeds();
    	super.onDestroy();
    }

	View.OnClickListener listener = new View.OnClickListener() { 
    	public void onClick(View v) {
    		destroy(1);
    	}
    };  
    View.OnClickListener listener2 = new View.OnClickListener() { 
    	public void onClick(View v) {
    		destroy(-1);
    	}
    };
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean result = false;
    	switch (event.getKeyCode()) {    	
    	case KeyEvent.KEYCODE_HOME:
    		// Home calls destroy only on key release, and only after blinking has started. Both
    		// the press and the release then fall through and are consumed like the keys below.
    		if (event.getAction() == KeyEvent.ACTION_UP){    	
    			if (mInitOver)
    				destroy(2);    		
    		}
    	case KeyEvent.KEYCODE_VOLUME_UP:    	
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    	case KeyEvent.KEYCODE_BACK:
    	case KeyEvent.KEYCODE_SEARCH:
    	case KeyEvent.KEYCODE_POWER:
    		result = true;
    		break;
    	case KeyEvent.KEYCODE_MENU:
    	case KeyEvent.KEYCODE_CALL:
    	case KeyEvent.KEYCODE_CAMERA:
    	case KeyEvent.KEYCODE_ENDCALL:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_ENTER:
    	case KeyEvent.KEYCODE_HEADSETHOOK:
    	case KeyEvent.KEYCODE_FOCUS:
    		result = true;
    		break;
    	default:
    		result = super.dispatchKeyEvent(event);    		
    	}
    	return result;
    }

}
