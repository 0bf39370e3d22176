/*
 * Blinks the green notification LED as a manual check by writing to the red, green and blue
 * brightness files under sysfs. On creation it opens a reader and a writer for each colour and
 * saves the current brightness. It then starts a 300 ms timer that toggles green between off and
 * on while keeping red and blue off. OK, error and Home (once set up) finish with results 1, -1
 * and 2. releaseLeds stops the timer, writes the saved brightness back and closes every stream,
 * and runs only once for both destroy and onDestroy.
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

public class Greenled extends Activity {

	private FileReader mGreenReader = null;
     private FileWriter mGreenWriter = null;
     private FileReader mRedReader = null;
     private FileWriter mRedWriter = null;
     private FileReader mBlueReader = null;
     private FileWriter mBlueWriter = null;
     private final String greenfileName = "/sys/class/leds/green/brightness";
     private final String redfileName = "/sys/class/leds/red/brightness";
     private final String bluefileName = "/sys/class/leds/blue/brightness";

     /**
      * True only after all six files opened; Home is ignored until then.
      */
     private boolean mInitOver;
     /**
      * Guards releaseLeds so the restore and close happen once, even though destroy and onDestroy
      * both call it.
      */
     private boolean mReleased;
     private int mRedvalue,mBluevalue,mGreenvalue;

     static final String TAG = "Midtest--Greenled";
     private TextView mTextView;
     private TextView mtv;
     /**
      * Static, so the blink phase carries over to a later instance in the same process.
      */
     private static int mCount = 0;

     private Handler handler = new Handler();

     /**
      * Re-posts itself, so blinking goes on until releaseLeds removes the callback.
      */
     private Runnable ledblink = new Runnable() {
         public void run() {
             //flash Led
             FlashLedMethod();
             //call itself after 300ms
             handler.postDelayed(ledblink, 300);
         }
     };


     @Override
         public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
   	
     setContentView(R.layout.led);

	mTextView = (TextView)findViewById(R.id.test);
	mtv = (TextView)findViewById(R.id.testinfo);
	mTextView.setText(getString(R.string.greenledtest).toString());
	mTextView.setTextColor(Color.GREEN);
	mtv.setText(getString(R.string.greenledblink).toString());
	
	Button okButton = (Button) findViewById(R.id.ok_button);
	Button errorButton = (Button) findViewById(R.id.error_button);
	okButton.setOnClickListener(listener);
	errorButton.setOnClickListener(listener2);


	 // On failure no timer starts and the LEDs are never toggled; only the buttons can end the
	 // test.
	 if (!prepareFileAccess()) {
             Log.e(TAG, "can't access file\n");
             mTextView.setText(getString(R.string.openfail).toString());
         } else {
	     	 //start flashing the LED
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

protected void onDestroy() {
        // Covers exits that don't go through destroy; a release already done by destroy is
        // skipped.
        releaseLeds();
        super.onDestroy();
}

/**
 * If any open throws, the streams opened before it stay in their fields and are closed later by
 * releaseLeds.
 */
boolean prepareFileAccess() {
         try {
             mGreenReader = new FileReader(greenfileName);
             mGreenWriter = new FileWriter(greenfileName);
             mRedReader = new FileReader(redfileName);
             mRedWriter = new FileWriter(redfileName);
             mBlueReader = new FileReader(bluefileName);
             mBlueWriter = new FileWriter(bluefileName);
             // The leading digits are parsed into the brightness.
             mRedvalue = Led.readValue(mRedReader);
             mGreenvalue = Led.readValue(mGreenReader);
             mBluevalue = Led.readValue(mBlueReader);
	      Log.d(TAG,"red value = " + mRedvalue + "  Green value = " + mGreenvalue + "  Blue value = " + mBluevalue + "\n");
	       return true;
         } catch (IOException e) {
             e.printStackTrace();
             return false;
             }
       }

     /**
      * Each colour is restored in its own try, so a failed write to one still lets the others be
      * restored.
      */
     private void RestoreLedValue() {
         if (mGreenWriter != null) {
             try {
                 // Writes back the saved brightness as text.
                 mGreenWriter.write(String.valueOf(mGreenvalue));
                 mGreenWriter.flush();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
         if (mRedWriter != null) {
             try {
                 mRedWriter.write(String.valueOf(mRedvalue));
                 mRedWriter.flush();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
         if (mBlueWriter != null) {
             try {
                 mBlueWriter.write(String.valueOf(mBluevalue));
                 mBlueWriter.flush();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
     }


     /**
      * Writes a single character and flushes at once so the driver sees each change immediately; a
      * write error is only printed.
      */
     private void RedLedControl(boolean res) {
         if (mRedWriter != null) {
             try {
	     if (res)
		mRedWriter.write(49); //char 1
	     else
	     	 mRedWriter.write(48); //char 0
		 mRedWriter.flush();
             } catch (IOException e) {
		   e.printStackTrace();
              }
         }
      }

      private void GreenLedControl(boolean res) {
         if (mGreenWriter != null) {
             try {
	     if (res)
		mGreenWriter.write(49); //char 1
	     else
	     	 mGreenWriter.write(48); //char 0
		 mGreenWriter.flush();
             } catch (IOException e) {
		   e.printStackTrace();
              }
         }
      }

      private void BlueLedControl(boolean res) {
         if (mBlueWriter != null) {
             try {
	     if (res)
		mBlueWriter.write(49); //char 1
	     else
	     	 mBlueWriter.write(48); //char 0
		 mBlueWriter.flush();
             } catch (IOException e) {
		   e.printStackTrace();
              }
         }
      }


      /**
       * Trace: mCount 0 turns all three off and becomes 1; mCount 1 turns green on and becomes 2,
       * which wraps to 0; so green is on every other 300 ms tick.
       */
      private void FlashLedMethod() {
         switch (mCount) {
             case 0:
		 RedLedControl(false);
		 GreenLedControl(false);
		 BlueLedControl(false);
                 break;
              case 1:
		 RedLedControl(false);
		 GreenLedControl(true);
		 BlueLedControl(false);
                 break;
              default:
                 // Any other value left in the static counter is set to -1 here, then incremented
                 // to 0, so the cycle restarts with all LEDs off.
                 mCount = -1;
                 break;
         }
         mCount++;
         if (mCount > 1) mCount = 0;
     }

/**
 * OK ends the test with result 1 and the error button with -1, after the LEDs are restored.
 */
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
	switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			// Home needs both the key release and a finished setup to end the test with result 2.
			if (event.getAction() == KeyEvent.ACTION_UP && mInitOver) {
				destroy(2);
			}
			break;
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
			// Listed keys drop to return true and are swallowed; only unlisted keys reach the
			// default handling.
			break;
		default:
			return super.dispatchKeyEvent(event);
	}
	return true;
}

private void releaseLeds() {
	if (mReleased) {
		return;
	}
	mReleased = true;
	// The timer is removed before restoring, so a later tick can't overwrite the restored
	// brightness.
	handler.removeCallbacks(ledblink);
        RestoreLedValue();
        try {
            if (mGreenReader != null)
            mGreenReader.close();
            if (mGreenWriter != null)
            mGreenWriter.close();
            if (mRedReader != null)
            mRedReader.close();
            if (mRedWriter != null)
            mRedWriter.close();
            if (mBlueReader != null)
            mBlueReader.close();
            if (mBlueWriter != null)
            mBlueWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
}

private void destroy(int res) {
	// The LEDs are restored before setResult and finish, so the caller never sees the blink still
	// running.
	releaseLeds();
	Intent mIntent = new Intent();
	setResult(res, mIntent);
	finish();
}


}
