/*
 * Runs a flash LED check screen. onCreate opens camera 0 with up to two attempts, starts its
 * preview, sets torch mode and then shows whether that worked. The tester ends the screen with the
 * OK or error button, which returns 1 or -1 to the caller. The camera handle is a static field
 * shared by every instance: onPause releases it with the flash off, and onResume reopens it in
 * torch mode if it had been open before. A writer on a sysfs node offers a second way to switch
 * single LEDs.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;

public class Flash extends Activity{

    static final String TAG = "Midtest-flash";

    protected TextView mTextView;

    /**
     * Static, so the handle outlives a single instance; releaseCamera sets it back to null, and
     * onCreate opens a camera only while it is null.
     */
    private static Camera camera = null;

    /**
     * Counts open attempts, not extra retries: with 2 the loop runs for i = 0 and i = 1.
     */
    private static final int OPEN_RETRY_COUNT = 2;

    /**
     * Set each time a camera is opened and kept after release; onResume takes a non-null value
     * with a null camera as a sign that the torch was on before a pause.
     */
    private Parameters parameters = null;
   
    /**
     * Opened lazily by writeTorch through prepareFileAccess, then kept open for later writes.
     */
    private FileWriter  mFlashLedWriter = null;
	private final String flashledfileName = "/sys/android_camera/sensor";

    /**
     * Turns the torch off before stopPreview and release so the LED does not stay lit; it relies
     * on parameters having been set whenever camera is non-null, which every open path here does.
     */
    private void releaseCamera() {
        if (camera != null) {
            parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            camera.release();
            camera = null;     
        }
    }

    /**
     * Releases the camera before finish so the screen never ends with the torch still held; the
     * result goes to the caller with an empty Intent.
     */
    private void destroy(int result) {
        releaseCamera();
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

    /**
     * On failure mFlashLedWriter stays null, so writeTorch tries to open the node again on its
     * next call.
     */
    boolean prepareFileAccess() {
		boolean ret = true;
		try{
			mFlashLedWriter = new FileWriter(flashledfileName);
		}
		catch(IOException ex){
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

    /** Front flash LED on or off, through the flash LED node. */
    protected void lightTorch(boolean isTurnOn) {
        writeTorch("front", isTurnOn);
    }

    /** Back flash LED 0 on or off, through the flash LED node. */
    protected void lightTorch1(boolean isTurnOn) {
        writeTorch("back0", isTurnOn);
    }

    /** Back flash LED 1 on or off, through the flash LED node. */
    protected void lightTorch2(boolean isTurnOn) {
        writeTorch("back1", isTurnOn);
    }

    /**
     * Writes "<led> 1" or "<led> 0" to the node; without the node (prepareFileAccess false) the
     * LED is left as it is and only logged.
     */
    private void writeTorch(String led, boolean isTurnOn) {
        if (mFlashLedWriter == null && !prepareFileAccess()) {
            Log.e(TAG, "can't access " + flashledfileName);
            return;
        }
        // Each value is flushed at once so the node sees it before the next write; a failed write
        // is only printed and the writer stays open.
        try {
            mFlashLedWriter.write(led + (isTurnOn ? " 1" : " 0"));
            mFlashLedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera.open() is static, so calling it through the null camera field still works and opens
     * the default camera; an open failure throws RuntimeException, which onResume catches.
     */
    private void FlashLedControl(boolean isTurnOn) {
        if (camera == null) {
            //turn on led flashlight when camera is null
            camera = camera.open();
            camera.startPreview();
            parameters = camera.getParameters();     
            parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.flash);
    mTextView = (TextView)findViewById(R.id.info);
    mTextView.setText(getString(R.string.flashledtest).toString());
    Button okButton = (Button)findViewById(R.id.ok_button);
    Button errorButton = (Button)findViewById(R.id.error_button);
    okButton.setOnClickListener(listener);
    errorButton.setOnClickListener(listener2);
    if (camera == null) {
        // retry once after a short pause if the camera cannot be opened
        for (int i = 0; i < OPEN_RETRY_COUNT; i++) {
            try {
                camera = Camera.open(0);
                if (camera != null) {
                    Log.d("flash", "Open Camera success");
                    break;
                }
            } catch (RuntimeException e) {
                Log.d("flash", "Open Camera failed i:" + i);
                // Only the first failure waits. After the second failure camera stays null and the
                // work_error text is shown.
                if (i == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.e("flash", "Open Camera fail", e);
                }
            }
        }
    }
    // Whether camera came from the loop above or was already held, the same preview and torch
    // setup runs; when both attempts fail, only the error text is set and the buttons still end
    // the screen.
    if(camera != null){
        camera.startPreview();
        parameters = camera.getParameters();     
        parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        mTextView.setText(getString(R.string.work_well).toString());
    }else{
    	mTextView.setText(getString(R.string.work_error).toString());
    }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a camera that onCreate opened and onPause released is reopened; after a failed
        // first open parameters is still null, so nothing is retried here.
        if (camera == null && parameters != null) {
            try {
                FlashLedControl(true);
            } catch (RuntimeException e) {
                // An open failure here only changes the text; camera stays null.
                mTextView.setText(getString(R.string.work_error).toString());
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){

        // hardware keys are swallowed so the test ends only through the buttons
        boolean handled = true;
        switch (event.getKeyCode()) {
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
       case KeyEvent.KEYCODE_MENU:
       case KeyEvent.KEYCODE_SEARCH:
            // These return true on both down and up events without reaching the default dispatch,
            // so Back does not close the screen either.
            break;
       default:
           handled = super.dispatchKeyEvent(event);
           break;
       }
       return handled;
   }
}
